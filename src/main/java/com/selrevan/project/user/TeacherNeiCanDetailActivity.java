/*
 * Shows one reference item, chosen by the "referenceid" intent extra, and lets its owner add to
 * it, change its price or end date, or stop its sale. onCreate finds the views, wires the buttons,
 * then fetches the detail JSON. bangdingNeiCanDetailData stores the parsed map in infoDataMap,
 * fills the text views, shows or hides the action buttons by the item's status, and loads an HTML
 * body into the WebView. The price and date editors are opened for a result, and onActivityResult
 * posts the returned value to the server. Each successful update, like stop-sell, calls
 * loadNeiCanDetailData again so the whole screen is rebound. Every request carries a token built
 * at call time from the stored "UserInfo" record.
 */
package com.selrevan.project.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherNeiCanDetailActivity extends MyAppCompatActivity {

    /**
     * Read once in onCreate and sent unchanged as reference_id in every request and in the WebView
     * address; it is null if the launching intent had no such extra.
     */
    private String referenceid;
    /**
     * Stays null until the first detail response is bound, and is then passed to AddNeiCanActivity
     * as its "title" extra.
     */
    private String referencetitle;

    private TextView serverDateText;
    private TextView payCountText;
    private TextView priceText;
    private View modifyPriceBtn;
    private View modifyTimeBtn;
    private View stopSellBtn;
    private View alreadyStopView;
    private TextView addBtn;
    private WebView webView;
    /**
     * Last detail response as parsed by HttpUtils.getMapDataForJson; null until a load succeeds,
     * which is why the price and date listeners check it before reading keys.
     */
    private Map<String,Object> infoDataMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_nei_can_detail);

        referenceid = this.getIntent().getStringExtra("referenceid");

        // Views must be found before listeners are attached to them and before the asynchronous
        // detail response writes into them, so this order matters.
        initChildViews();
        setClickEvent();
        loadNeiCanDetailData();
    }

    //控件初始化
    private void initChildViews(){
        serverDateText = (TextView) this.findViewById(R.id.activity_teacher_nei_can_detail_server_time);
        payCountText = (TextView) this.findViewById(R.id.activity_teacher_nei_can_detail_pay_count);
        priceText = (TextView) this.findViewById(R.id.activity_teacher_nei_can_detail_price);
        modifyTimeBtn = this.findViewById(R.id.activity_teacher_nei_can_detail_modify_time);
        modifyPriceBtn = this.findViewById(R.id.activity_teacher_nei_can_detail_modify_price);
        stopSellBtn = this.findViewById(R.id.activity_teacher_nei_can_detail_stop_sell);
        alreadyStopView = this.findViewById(R.id.activity_teacher_nei_can_detail_already_stop);
        addBtn = (TextView) this.findViewById(R.id.activity_teacher_nei_can_detail_add);
        webView = (WebView) this.findViewById(R.id.activity_teacher_nei_can_detail_webView);
    }

    //设置点击事件
    private void setClickEvent(){
        // The back control only closes this screen; no result is set for the caller.
        this.findViewById(R.id.activity_teacher_nei_can_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TeacherNeiCanDetailActivity.this.finish();
            }
        });
        this.findViewById(R.id.activity_teacher_nei_can_detail_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(),CreateNewNeiCanActivity.class);
                startActivity(intent);
            }
        });
        addBtn.setOnClickListener(addBtnListener);
        modifyPriceBtn.setOnClickListener(modifyPriceListener);
        modifyTimeBtn.setOnClickListener(modifyTimeListener);
        stopSellBtn.setOnClickListener(stopSellListener);
    }

    /**
     * The action depends on the button's current label, which the status branch in
     * bangdingNeiCanDetailData sets: with the append label it opens AddNeiCanActivity for a
     * result, with any other label it opens CreateNewNeiCanActivity.
     */
    private View.OnClickListener addBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if("追加内参".equals(addBtn.getText().toString())) {
                Intent intent = new Intent(view.getContext(), AddNeiCanActivity.class);
                intent.putExtra("title", referencetitle);
                intent.putExtra("referenceid", referenceid);
                // onActivityResult matches request code 100 and reloads only the WebView on
                // RESULT_OK, so appended content shows without refetching the detail JSON.
                startActivityForResult(intent,100);
            }
            else{
                Intent intent = new Intent(view.getContext(),CreateNewNeiCanActivity.class);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener modifyPriceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(infoDataMap != null) {
                Intent intent = new Intent(TeacherNeiCanDetailActivity.this, ModifyNeiCanPriceActivity.class);
                // Request code 101 is matched in onActivityResult, which reads the new price from
                // the editor's "text" extra.
                intent.putExtra("price",infoDataMap.get("price").toString());
                startActivityForResult(intent,101);
            }
        }
    };

    private View.OnClickListener modifyTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(infoDataMap != null) {
                Intent intent = new Intent(TeacherNeiCanDetailActivity.this, ModifyNeiCanServerDateActivity.class);
                // end_at is passed as the server sent it, the same seconds value that
                // bangdingNeiCanDetailData multiplies by 1000; request code 102 expects the chosen
                // value back under "end_at".
                intent.putExtra("end_at",infoDataMap.get("end_at").toString());
                startActivityForResult(intent,102);
            }
        }
    };

    private View.OnClickListener stopSellListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The stop request is posted directly on click, with no confirmation step.
            stopSell();
        }
    };

    //加载内参详情数据
    private void loadNeiCanDetailData(){
        RequestParams params = new RequestParams();

        //处理用户信息
        JSONObject userinfoObj = UserInfoUtils.getUserInfo(this,"UserInfo");
        // Without stored user info no token parameter is added and the request goes out with only
        // reference_id.
        if (userinfoObj != null) {
            try {
                // A JSONException while reading user_id or auth_key leaves the token out of this
                // request.
                params.put("token",UserInfoUtils.createUserToken(userinfoObj.getInt("user_id"), userinfoObj.getString("auth_key")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        params.put("reference_id",referenceid);

        final String url = "https://mapi.service.example/reference/detail";
        // The response is bound only when its status parses to 1; any other status, and any
        // failure, leaves the screen as it was.
        HttpClientHelper.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonString = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    if(Integer.parseInt(jo.getString("status")) == 1) {
                        // The "data" field is read as a JSON string and turned into a map by
                        // HttpUtils before binding.
                        bangdingNeiCanDetailData(HttpUtils.getMapDataForJson(jo.getString("data")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so earlier values, if any, stay on screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

            }
        });
    }

    //绑定数据
    private void bangdingNeiCanDetailData(Map<String,Object> data){
        // A null map skips all binding, so infoDataMap and the views keep their earlier state.
        if(data != null) {
            infoDataMap = data;
            referencetitle = data.get("title").toString();

            // The "MM-dd" pattern drops the year and formats in the device's default time zone.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
            // start_at and end_at are Unix seconds, multiplied by 1000 to get the milliseconds
            // Date expects; for example an end_at of "1000" becomes 1,000,000 ms.
            serverDateText.setText("服务期:" + formatter.format(new Date(Long.parseLong(data.get("start_at").toString()) * 1000L)) + "至" + formatter.format(new Date(Long.parseLong(data.get("end_at").toString()) * 1000L)));
            payCountText.setText(data.get("pay_count").toString() + "人订阅");
            priceText.setText("价格:\u00a5" +data.get("price").toString());

            // Status 0 shows all three edit buttons, 1 keeps only the date button, and 2 shows the
            // stopped marker, hides all three and gives addBtn the new-item label; any other value
            // leaves visibilities and label as they were.
            if (data.get("status").toString().equals("0")) {
                alreadyStopView.setVisibility(View.GONE);
                modifyPriceBtn.setVisibility(View.VISIBLE);
                modifyTimeBtn.setVisibility(View.VISIBLE);
                stopSellBtn.setVisibility(View.VISIBLE);
                addBtn.setText("追加内参");
            } else if (data.get("status").toString().equals("1")) {
                alreadyStopView.setVisibility(View.GONE);
                modifyPriceBtn.setVisibility(View.GONE);
                modifyTimeBtn.setVisibility(View.VISIBLE);
                stopSellBtn.setVisibility(View.GONE);
                addBtn.setText("追加内参");
            } else if (data.get("status").toString().equals("2")) {
                alreadyStopView.setVisibility(View.VISIBLE);
                modifyPriceBtn.setVisibility(View.GONE);
                modifyTimeBtn.setVisibility(View.GONE);
                stopSellBtn.setVisibility(View.GONE);
                addBtn.setText("发布新内参");
            }

            //获取用户信息
            int userid = 0;
            String auth_key = "";

            // The token is rebuilt here instead of reusing the detail request's; missing or
            // unreadable user info falls back to user id 0 and an empty key.
            JSONObject userinfoObj = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (userinfoObj != null) {
                try {
                    userid = userinfoObj.getInt("user_id");
                    auth_key = userinfoObj.getString("auth_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String token = UserInfoUtils.createUserToken(userid, auth_key);

            //加载网页
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // getMetrics gives the width in pixels and DisplayUtil.px2dip converts it to dp for
            // the page request.
            int screenWidth = DisplayUtil.px2dip(this, dm.widthPixels);

            // The page is asked for the dp width minus 20, so if px2dip returns 360 the request
            // carries width=340; referenceid and token are joined into the query without encoding.
            String url = "https://mapi.service.example/reference/detail-html?reference_id=" + referenceid + "&token=" + token + "&width=" + (screenWidth - 20);
            // The address passes through HttpClientHelper.apiUrl before loading.
            webView.loadUrl(HttpClientHelper.apiUrl(url));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is Activity.RESULT_OK, so a cancelled editor changes nothing.
        if(requestCode == 100 && resultCode == -1){
            webView.reload();
        }
        else if(requestCode == 101 && resultCode == -1){
            // The new price is sent exactly as the editor returned it in its "text" extra.
            modifyPrice(data.getStringExtra("text"));
        }
        else if(requestCode == 102 && resultCode == -1){
            Log.d("结果",data.getStringExtra("end_at"));
            // The returned end_at value is logged and then sent unchanged to the end-date update.
            modifyServerDate(data.getStringExtra("end_at"));
        }
    }


    //修改内参价格
    private void modifyPrice(String text){
        //获取用户信息
        int userid = 0;
        String auth_key = "";

        // Token steps mirror bangdingNeiCanDetailData, falling back to user id 0 and an empty key
        // when user info is missing or unreadable.
        JSONObject userinfoObj = UserInfoUtils.getUserInfo(this, "UserInfo");
        if(userinfoObj != null) {
            try {
                userid = userinfoObj.getInt("user_id");
                auth_key = userinfoObj.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String token = UserInfoUtils.createUserToken(userid,auth_key);

        RequestParams params = new RequestParams();
        params.put("token",token);
        params.put("price",text);
        params.put("reference_id",referenceid);

        final String url = "https://mapi.service.example/reference/update-price";
        // Only a status of 1 counts as success; it shows a centred toast and reloads the detail,
        // which rebinds the price text and buttons.
        HttpClientHelper.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(rdata);

                    if (Integer.parseInt(obj.getString("status")) == 1) {
                        Toast toast = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        loadNeiCanDetailData();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // responseBody may be null when no reply arrived, so it is logged only when
                // present.
                if (responseBody != null) {
                    Log.d("示例应用",new String(responseBody));
                }
                Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    //修改服务期限
    private void modifyServerDate(String time){
        //获取用户信息
        int userid = 0;
        String auth_key = "";

        JSONObject userinfoObj = UserInfoUtils.getUserInfo(this, "UserInfo");
        if(userinfoObj != null) {
            try {
                userid = userinfoObj.getInt("user_id");
                auth_key = userinfoObj.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The token is built the same way as in modifyPrice.
        String token = UserInfoUtils.createUserToken(userid,auth_key);

        RequestParams params = new RequestParams();
        params.put("token",token);
        params.put("end_at",time);
        params.put("reference_id",referenceid);

        final String url = "https://mapi.service.example/reference/update-endat";
        // Success handling matches modifyPrice, so the new date range appears only after the
        // detail reload finishes.
        HttpClientHelper.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(rdata);

                    if (Integer.parseInt(obj.getString("status")) == 1) {
                        Toast toast = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        loadNeiCanDetailData();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    //停止销售
    private void stopSell(){
        //获取用户信息
        int userid = 0;
        String auth_key = "";

        JSONObject userinfoObj = UserInfoUtils.getUserInfo(this, "UserInfo");
        if(userinfoObj != null) {
            try {
                userid = userinfoObj.getInt("user_id");
                auth_key = userinfoObj.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The token is built the same way as in modifyPrice.
        String token = UserInfoUtils.createUserToken(userid,auth_key);

        RequestParams params = new RequestParams();
        params.put("token",token);
        params.put("reference_id",referenceid);

        final String url = "https://mapi.service.example/reference/stop-sell";
        // On status 1 the detail is reloaded, and the buttons then follow whatever status the
        // server now reports.
        HttpClientHelper.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(rdata);

                    if (Integer.parseInt(obj.getString("status")) == 1) {
                        Toast toast = Toast.makeText(getApplicationContext(), "停止销售成功!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        loadNeiCanDetailData();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "停止销售失败!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Toast toast = Toast.makeText(getApplicationContext(), "停止销售失败!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
