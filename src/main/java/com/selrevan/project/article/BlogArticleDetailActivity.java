/*
 * Shows one article: the author's avatar, name, honor, relative post time, praise count and an
 * HTML body in a WebView, and lets the user toggle a praise on it. onCreate binds the views and
 * click handlers, reads the article id from the launching Intent, then builds a LoadNetwork
 * overlay whose onLoadData callback runs getArticleDetailData. That request sends the id, plus a
 * token when user info is stored. On status 1 it hands the parsed data map to
 * bangdingArticleDetailData, which fills the views and sets the praise button label. The praise
 * listener posts to the praise endpoint and adjusts the shown count and label from the server's
 * answer.
 */
package com.selrevan.project.article;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.CustomScrollView;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * article_id and praiseTextView are shared between the initial load and the praise handler: both
 * read the id, and the handler edits the count the load put on screen.
 */
public class BlogArticleDetailActivity extends MyAppCompatActivity {

    private CustomScrollView contentView;
    /**
     * Set from the "article_id" Intent extra, or null if the extra is absent. It is sent as
     * article_id to the detail request and as item_id to the praise request, and is embedded in
     * the WebView URL.
     */
    private String article_id;
    private ImageView headImageView;
    private TextView nickNameTextView;
    private TextView honorTextView;
    private TextView timeTextView;
    private TextView praiseTextView;
    private Button praiseButton;
    private WebView webView;
    private DisplayImageOptions options;
    /**
     * Screen width after DisplayUtil.px2dip; the WebView URL asks for this width minus 10.
     */
    private int screenWidth;
    private LinearLayout contentNetwork;
    /**
     * Current loading or failure overlay; replaced on each loadNetwork() call and removed once
     * detail data binds.
     */
    public LoadNetwork loadNetwork;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_article_detail);
        contentView = (CustomScrollView) findViewById(R.id.cs_article_content_view);
        // 初始化子视图
        initChilViews();
        // Must follow initChilViews, because setClickEvent attaches a listener to praiseButton,
        // which is only assigned there.
        setClickEvent();

        // 获取webview的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // screenWidth must be set before any load, since binding reads it to build the WebView
        // URL.
        screenWidth =  DisplayUtil.px2dip(this, dm.widthPixels);

        // 获取id
        article_id = getIntent().getStringExtra("article_id");
        // article_id is assigned first so that any load started through the LoadNetwork callback
        // sends the right id.
        loadNetwork();
    }

    /**
     * 初始化视图
     */
    private void initChilViews(){
        webView = (WebView) findViewById(R.id.blog_article_detail_webView);
        headImageView = (ImageView) findViewById(R.id.blog_article_detail_icon);
        nickNameTextView = (TextView) findViewById(R.id.blog_article_detail_name);
        honorTextView = (TextView) findViewById(R.id.blog_article_detail_honor);
        timeTextView = (TextView) findViewById(R.id.blog_article_detail_time);
        praiseTextView = (TextView) findViewById(R.id.blog_article_detail_praise);
        praiseButton = (Button) findViewById(R.id.blog_article_detail_praise_btn);

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    private void setClickEvent(){
        // 左侧返回按钮事件
        ImageView leftButton = (ImageView) findViewById(R.id.activity_blog_article_detail_back);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        praiseButton.setOnClickListener(praiseButtonListener);
    }

    /**
     * 加载网络检测
     */
    public void loadNetwork(){
        // Removes the previous overlay so that repeated calls do not stack views inside the frame.
        if(loadNetwork!=null){
            loadNetwork.removeView();
        }
        // The overlay lives in the fl_home_content_view frame. Its onLoadData callback is the only
        // path here to getArticleDetailData, and the other two callbacks do nothing.
        loadNetwork = new LoadNetwork(this, ((FrameLayout)findViewById(R.id.fl_home_content_view))) {

            @Override
            public void onLoadData() {
                // 加载数据
                getArticleDetailData();
            }

            @Override
            public void onSetView() {

            }

            @Override
            public void onBackClick() {

            }
        };
    }

    /**
     * 网络请求
     */
    private void getArticleDetailData(){
        // Stored user info is optional: without it the request carries only article_id.
        JSONObject userInfo = UserInfoUtils.getUserInfo(this,"UserInfo");
        RequestParams params = new RequestParams();
        params.put("article_id",article_id);

        if(userInfo != null){
            // If a field is missing, the JSONException is logged and the token is left out, so the
            // request still goes out without one.
            try {
                int user_id = userInfo.getInt("user_id");
                String auth_key = userInfo.getString("auth_key");
                //生成token
                String token = UserInfoUtils.createUserToken(user_id,auth_key);

                params.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 网络返回回调在这里
        HttpClientHelper.get("https://mapi.portal.example/article/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decoded with the platform default charset.
                String jsonString = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    // status arrives as a string and is parsed to an int; any value other than 1
                    // binds nothing and leaves the overlay in place.
                    int status = Integer.parseInt(jo.getString("status"));
                    if(status == 1){
                        // data是帖子详情，包含发帖人等信息
                        String data = jo.getString("data");
                        // data is a JSON string in its own right; HttpUtils.getMapDataForJson
                        // turns it into the map that binding reads.
                        Map<String, Object> dataMap = HttpUtils.getMapDataForJson(data);

                        // 数据绑定
                        bangdingArticleDetailData(dataMap);

                        // The overlay is removed only after binding has run.
                        if(loadNetwork!=null){
                            loadNetwork.removeView();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Transport failures switch the overlay to its failure state instead of binding
                // anything.
                if(loadNetwork!=null){
                    loadNetwork.loadFailure();
                }
            }
        });
    }

    /**
     * 数据绑定
     */
    private void bangdingArticleDetailData(Map<String, Object> map){

        // Expects the keys head_img, user_name, honor, created_at, praise and is_praise. Each
        // value is read with toString(), so a missing key throws.
        if(map != null){
            // 设置图片
            String imgUrl = "https://img.portal.example/" + map.get("head_img").toString();
            ImageLoader.getInstance().displayImage(imgUrl, headImageView, options);
            // 名字
            nickNameTextView.setText(map.get("user_name").toString());
            // 用户等级
            honorTextView.setText(map.get("honor").toString());
            // 时间
            String dateStr = getStandardDate(map.get("created_at").toString());
            timeTextView.setText(dateStr);
            // 赞个数
            praiseTextView.setText(map.get("praise").toString());

            // 展示WebView
            String webUrl = "https://mapi.portal.example/article/detail-html?article_id=" + this.article_id + "&width=" + (screenWidth - 10);
            webView.loadUrl(HttpClientHelper.apiUrl(webUrl));

            // An is_praise of "1" means the user has already praised, so the button offers to
            // cancel; any other value offers to praise.
            String isPaise = map.get("is_praise").toString() ;
            if(isPaise.equals("1")){
                praiseButton.setText("取消赞");
            }else{
                praiseButton.setText("赞一个");
            }

        }
    }

    /**
     * 获取相对时间描述（秒级时间戳）
     */
    public static String getStandardDate(String timeStr){
        // Uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

        StringBuffer sb = new StringBuffer();

        long t = Long.parseLong(timeStr);
        // Elapsed milliseconds. A timestamp in the future makes this negative, every ceil below is
        // then at most 0, and the result is 刚刚.
        long time = System.currentTimeMillis() - (t * 1000);
        // All four divide by a float and round up. For example, 90 s elapsed gives mill 90, minute
        // ceil(1.5)=2, hour 1 and day 1, so the result is "2分钟前".
        long mill = (long) Math.ceil(time / 1000.0f);    // 秒前
        // The long divisions run before the float one, so only the last step keeps a fraction.
        long minute = (long) Math.ceil(time / 60 / 1000.0f);    // 分钟前
        long hour = (long)Math.ceil(time / 60 / 60 / 1000.0f);    // 小时
        long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);    // 天前

        // day - 1 > 30 means day >= 32, so 40 days elapsed prints the absolute date.
        if (day - 1 > 30) {
            sb.append(formatter.format(Long.parseLong(timeStr) * 1000));
        } else {
            if (day - 1 > 0) {
                sb.append(day + "天");
            } else {
                // hour >= 2 in this branch, and a ceil of exactly 24 while day is still 1 shows 1天
                // instead of 24小时. For 5400 s elapsed, hour = ceil(1500/1000.0) = 2 and day =
                // ceil(62/1000.0) = 1, giving 2小时前.
                if (hour - 1 > 0) {
                    if (hour >= 24) {
                        sb.append("1天");
                    } else {
                        sb.append(hour + "小时");
                    }
                } else {
                    if (minute - 1 > 0) {
                        // minute can be exactly 60 only while hour is still 1, so it is shown as
                        // 1小时.
                        if (minute == 60) {
                            sb.append("1小时");
                        } else {
                            sb.append(minute + "分钟");
                        }
                    } else {
                        // Up to 1 s shows 刚刚, and 60 seconds shows 1分钟.
                        if (mill - 1 > 0) {
                            if (mill == 60) {
                                sb.append("1分钟");
                            } else {
                                sb.append(mill + "秒");
                            }
                        } else {
                            sb.append("刚刚");
                        }
                    }

                }
            }
        }
        // 前 is appended to every relative label except 刚刚, and never to the absolute date.
        if (!sb.toString().equals("刚刚")) {
            if (day - 1 <= 30) {
                sb.append("前");
            }
        }
        return sb.toString();
    }

    /**
     * 点赞
     */
    private View.OnClickListener praiseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int user_id = 0;
            String auth_key = "";
            JSONObject userInfo = UserInfoUtils.getUserInfo(v.getContext(), "UserInfo");
            if (userInfo != null) {
                try {
                    // If reading fails, the exception is logged and the token is built from the
                    // initial defaults.
                    user_id = userInfo.getInt("user_id");
                    auth_key = userInfo.getString("auth_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Date date = new Date();
                String timestamp = Long.toString(date.getTime());

                //生成token
                String token = UserInfoUtils.createUserToken(user_id,auth_key);

                RequestParams params = new RequestParams();
                params.put("token", token);
                // The article is sent as item_id here, not as article_id as in the detail request.
                params.put("item_id", article_id);

                HttpClientHelper.post("https://mapi.portal.example/article/praise", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String reponseData = new String(bytes);
                        try {
                            JSONObject jo = new JSONObject(reponseData);
                            int status = Integer.parseInt(jo.getString("status"));
                            if (status == 1) {
                                // 获取点赞或者取消点赞
                                String type = jo.getString("data").toString();

                                if (type.equals("1")) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "点赞成功", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    // The count is parsed from the displayed text, so it depends
                                    // on bangdingArticleDetailData having set a number; 12 becomes
                                    // 13.
                                    int tp = Integer.parseInt(praiseTextView.getText().toString());
                                    praiseTextView.setText(Integer.toString(++tp));

                                    praiseButton.setText("取消赞");

                                } else if (type.equals("-1")) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "取消赞成功", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    int tp = Integer.parseInt(praiseTextView.getText().toString());
                                    praiseTextView.setText(Integer.toString(--tp));
                                    praiseButton.setText("赞一个");
                                }
                            } else {
                                // With a status other than 1, data carries the message shown to
                                // the user.
                                String data = jo.getString("data");
                                Toast toast = Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // Transport failures only show a toast; the count and label stay as they
                        // were.
                        Toast toast = Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
            else{
                // No stored user info, so the login screen opens instead of sending a request.
                Intent intent = new Intent(v.getContext(), LoginActivity.class);
                startActivity(intent);
            }
        }
    };
}
