/*
 * Shows one purchased report, identified by the referenceid intent extra, in two steps. onCreate
 * sets up the back button, rounded image options and a JavaScript-enabled WebView, then requests
 * the report's details with the stored user token. A status-1 response is turned into a map and
 * bound to the header views by bangdingNeiCanDetailData. That method then loads the report body
 * into the WebView from a URL carrying the reference id, a freshly built token and the usable
 * screen width in dp. A failed request leaves the screen unfilled.
 */
package com.selrevan.project.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用户内参详情
 * */
public class UserNeiCanDetailActivity extends MyAppCompatActivity {
    private WebView webView;
    /**
     * Taken from the intent extra written by the list screen; used both as a request parameter and
     * inside the WebView URL.
     */
    private String referenceid;
    private DisplayImageOptions options;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_nei_can_detail);
        ((ImageView)findViewById(R.id.activity_user_nei_can_detail_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Same caching and decoding settings as the list rows, plus rounded corners with radius 5.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.photo225)       //设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888)      //设置图片的解码类型
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
        // initViews runs before the request so the WebView exists when the response arrives.
        initViews();
        referenceid=getIntent().getStringExtra("referenceid");
        loadNeiCanDetailData(referenceid);
    }
    private void initViews(){
        webView=(WebView)findViewById(R.id.activity_user_nei_can_detail_webView);
        webView.getSettings().setJavaScriptEnabled(true);
    }
    private void loadNeiCanDetailData(String referenceid){
        RequestParams params =new RequestParams();
        JSONObject jo = UserInfoUtils.getUserInfo(this, "UserInfo");
        if(jo!=null){
            try {
                // No token is added when user info is missing or unreadable.
                params.put("token",UserInfoUtils.createUserToken(jo.getInt("user_id"),jo.getString("auth_key")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        params.put("reference_id",referenceid);
        HttpClientHelper.get("https://api.stockadvisor.example/reference/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {

                        // The data text is converted to a map; a null map makes the binder do
                        // nothing.
                        bangdingNeiCanDetailData(HttpUtils.getMapDataForJson(jo.getString("data")));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Nothing is shown on failure; the screen keeps its initial layout.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    private void bangdingNeiCanDetailData(final Map<String,Object> data){
        if(data!=null){
            // Timestamps are Unix seconds times 1000; the service period shows month and day, and
            // the purchase time adds hours and minutes.
            SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd");
            SimpleDateFormat formatter2 = new SimpleDateFormat("MM-dd HH:mm");
            ((TextView)findViewById(R.id.activity_user_nei_can_detail_nickname)).setText(data.get("nickname").toString());
            ((TextView)findViewById(R.id.activity_user_nei_can_detail_serve_date)).setText("服务期:"+formatter1.format(new Date(Long.parseLong(data.get("start_at").toString())*1000))+"至"+formatter1.format(new Date(Long.parseLong(data.get("end_at").toString())*1000)));
            ((TextView)findViewById(R.id.activity_user_nei_can_detail_count)).setText(data.get("pay_count").toString()+"人订阅");
            ((TextView)findViewById(R.id.activity_user_nei_can_detail_time)).setText("购买时间:"+formatter2.format(new Date(Long.parseLong(data.get("pay_created_at").toString())*1000)));
            ((TextView)findViewById(R.id.activity_user_nei_can_detail_price)).setText("¥"+data.get("price").toString());
            ImageView headImg = (ImageView) findViewById(R.id.activity_user_nei_can_detail_head_img);
            ImageLoader.getInstance().displayImage("https://img.stockadvisor.example/"+data.get("head_img").toString(), headImg, options);
            ImageView statusImg = (ImageView) findViewById(R.id.activity_user_nei_can_detail_status);
            // Only status 2 gets the first icon; every other value gets the second.
            if(data.get("status").toString().equals("2")){
                statusImg.setImageResource(R.mipmap.neican_icon1);
            } else {
                statusImg.setImageResource(R.mipmap.neican_icon2);
            }

            //生成token
            int userid = 0;
            String auth_key = "";
            JSONObject jo = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (jo != null) {
                try {
                    userid = jo.getInt("user_id");
                    auth_key = jo.getString("auth_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String token = UserInfoUtils.createUserToken(userid, auth_key);

            //获取屏幕宽度(dp)
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Screen width converted to dp by DisplayUtil.px2dip; 20 is subtracted before sending,
            // e.g. 360 dp gives width=340.
            int screenWidth=DisplayUtil.px2dip(this, dm.widthPixels);
            // The reference id comes from the field, not from the response map, and the whole URL
            // goes through HttpClientHelper.apiUrl before the WebView loads it.
            String urlStr="https://api.stockadvisor.example/reference/detail-html?reference_id="+referenceid+"&token="+token+"&width="+(screenWidth-20);
            //加载URL
            webView.loadUrl(HttpClientHelper.apiUrl(urlStr));
        }
    }
}
