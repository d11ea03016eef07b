/*
 * Shows the user's income split into four categories, plus their total. onCreate looks up the
 * labels and creates a loading overlay over the content frame. loadIncomeData is reached from that
 * overlay's onLoadData hook and from the retry view after a failure. A response with status 1
 * fills the labels, removes the overlay and sets isNetworkTong, which moves later failures from
 * the overlay's failure state to a separate retry view.
 */
package com.selrevan.project.user;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.LoadNetwork;
import com.selrevan.project.extension.RefreshDataView;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyIncomeActivity extends MyAppCompatActivity {

    private TextView allIncomeText;  //总收入

    private  TextView neicanIncomeText; //内参收益
    private TextView hongbaoIncomeText; //红包收益
    private TextView giftIncomeText;   //礼物收益
    private TextView xianghuoIncomeText; //香火收益

    public LoadNetwork loadNetwork;
    /**
     * True once any load has succeeded; it decides which failure display is used.
     */
    public boolean isNetworkTong = false;
    /**
     * Retry view shown when a failure comes after data has loaded; at most one is kept in the
     * content frame.
     */
    public RefreshDataView refreshDataView;  //刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_income);
        //返回
        findViewById(R.id.activity_teacher_income_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initChildViews();
        loadNetwork();
    }

    private void initChildViews(){
        allIncomeText = (TextView)findViewById(R.id.activity_teacher_income_all_income);
        neicanIncomeText = (TextView)findViewById(R.id.activity_teacher_income_neican_income);
        hongbaoIncomeText = (TextView)findViewById(R.id.activity_teacher_income_hongbao_income);
        giftIncomeText = (TextView)findViewById(R.id.activity_teacher_income_gift_income);
        xianghuoIncomeText = (TextView)findViewById(R.id.activity_teacher_income_xianghuo_income);
    }

    /**
     * Builds the token from stored user info. If none is stored or a field is missing, user id 0
     * and an empty key are used and the request is still sent.
     */
    private void loadIncomeData(){
        int userid = 0;
        String auth_key="";
        JSONObject userInfo = UserInfoUtils.getUserInfo(MyIncomeActivity.this,"UserInfo");
        if(userInfo != null){
            try {
                userid = userInfo.getInt("user_id");
                auth_key = userInfo.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String token = UserInfoUtils.createUserToken(userid,auth_key);
        RequestParams params = new RequestParams();
        params.put("token",token);
        HttpClientHelper.get("https://mapi.sample-host.example/pay/income", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata=new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Other status values are ignored, so the overlay stays and the labels keep
                    // their text.
                    if(states == 1){
                        bangdingIncomeData(HttpUtils.getDataForJson(jo.getString("data")));
                        // Removed only after the labels are filled, so the overlay covers the
                        // screen until real data is shown.
                        loadNetwork.removeView();
                        isNetworkTong = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Before the first success the overlay itself shows the failure. Later failures
                // leave the overlay alone and show a retry view instead.
                if(loadNetwork != null && isNetworkTong == false){
                    loadNetwork.loadFailure();
                }else{
                    final FrameLayout contentLayout = (FrameLayout)findViewById(R.id.fl_home_content_view);
                    // Any previous retry view is removed first, so repeated failures don't stack
                    // views in the frame.
                    if(refreshDataView != null){
                        contentLayout.removeView(refreshDataView.layout);
                    }

                    refreshDataView = new RefreshDataView(MyIncomeActivity.this,contentLayout) {
                        @Override
                        public void onRefreshData() {
                            // The retry view removes itself before reloading, so a second failure
                            // starts from a frame without one.
                            contentLayout.removeView(layout);
                            loadIncomeData();
                        }
                    };

                }
            }
        });
    }

    /**
     * 加载网络状态
     */
    public void loadNetwork(){

        // Removing the old overlay first keeps a repeated call from leaving two overlays in the
        // frame.
        if(loadNetwork != null){
            loadNetwork.removeView();
        }

        loadNetwork = new LoadNetwork(MyIncomeActivity.this,(FrameLayout) findViewById(R.id.fl_home_content_view)){

            @Override
            public void onSetView() {

            }

            @Override
            public void onLoadData() {
                loadIncomeData();
            }

            @Override
            public void onBackClick() {

            }
        };
    }


    /**
     * Each row's item_type picks the label for its price: 1 gift, 2 red packet, 3 incense, 20
     * reference. Rows of any other type are neither shown nor added; for example, a type 5 row
     * priced 7 leaves the total unchanged. If two rows share a type, the later price overwrites
     * the label, but both prices are summed.
     */
    private void bangdingIncomeData(List<Map<String,Object>> dataList){
        if(dataList != null){
            // BigDecimal keeps the prices exact while summing; for example, 0.1 plus 0.2 gives
            // exactly 0.3.
            BigDecimal sum = BigDecimal.ZERO;
            for(Map<String,Object> tmpMap : dataList){
                if(tmpMap.get("item_type").equals(1)){
                    giftIncomeText.setText(tmpMap.get("price").toString());
                    sum = sum.add(new BigDecimal(tmpMap.get("price").toString()));
                }else if(tmpMap.get("item_type").equals(2)){
                    hongbaoIncomeText.setText(tmpMap.get("price").toString());
                    sum = sum.add(new BigDecimal(tmpMap.get("price").toString()));
                }else if(tmpMap.get("item_type").equals(3)){
                    xianghuoIncomeText.setText(tmpMap.get("price").toString());
                    sum = sum.add(new BigDecimal(tmpMap.get("price").toString()));
                }else if(tmpMap.get("item_type").equals(20)){
                    neicanIncomeText.setText(tmpMap.get("price").toString());
                    sum = sum.add(new BigDecimal(tmpMap.get("price").toString()));
                }
            }

            // The amounts are added exactly and the total is shown as a double, so it always shows
            // a decimal part: 12.5 plus 3 shows "¥15.5", and an empty list shows "¥0.0".
            allIncomeText.setText("¥"+sum.doubleValue());
        }
    }
}
