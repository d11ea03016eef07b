/*
 * Shows one paid reference item fetched from the server and turns its bottom button into pay, view
 * or edit depending on the response. onCreate reads the signed-in user via loadUserInfo, then
 * getReferenceData sends the id and a token and, on success, hands the parsed "data" object to
 * loadView, which fills the views and wires the button. The login and pay screens are started for
 * a result. onActivityResult reloads user state after login (result 40) and, after payment
 * (request 20), shows a toast and reloads the detail when payment succeeded.
 */
package com.selrevan.project.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.App;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.pay.PayReferenceActivity;
import com.selrevan.project.user.TeacherNeiCanDetailActivity;
import com.selrevan.project.user.UserNeiCanDetailActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceDetailActivity extends MyAppCompatActivity {
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * Id of the shown item, parsed once in onCreate, sent with every detail request and forwarded
     * to the pay, view and edit screens.
     */
    private int referenceId=0;
    //用户信息
    private int userId=0;
    /**
     * Holds the stored auth_key, not a built token, while getReferenceData builds its own token
     * from the stored user info on each call; userId stays 0 when no user is stored, which the pay
     * button treats as signed out.
     */
    private String token="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference_detail);

        // Both fields keep their defaults of 0 and empty when no user info is stored.
        loadUserInfo();

        imageLoader = ImageLoader.getInstance();
        // The launching intent must carry "referenceid" as a decimal string such as "15"; a
        // missing or non-numeric extra makes parseInt throw and the screen does not open.
        referenceId = Integer.parseInt(getIntent().getStringExtra("referenceid"));


        // An empty or failing avatar URL falls back to the photo225 placeholder, and loaded
        // avatars are kept in memory.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .displayer(new Displayer(10))

                .build();

        //返回
        findViewById(R.id.reference_list_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getReferenceData();
    }



    /**
     * Requests the detail for referenceId; it is called again from the failure dialog's confirm
     * button and after login or a successful payment, so each call replaces what loadView showed
     * before.
     */
    private void getReferenceData(){
        RequestParams rp = new RequestParams();
        rp.put("reference_id",referenceId);

        //用户变量
        try {
            JSONObject userinfo=UserInfoUtils.getUserInfo(this,"UserInfo");
            if(userinfo!=null)
            {
                // The token is only added when user info is stored, so a signed-out visitor sends
                // just reference_id.
                rp.put("token", UserInfoUtils.createUserToken(userinfo.getInt("user_id"),userinfo.getString("auth_key")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured because inside the handler "this" is the handler, while the dialogs need the
        // activity as their context.
        final Context activity=this;
        HttpClientHelper.get("https://mapi.project.example/reference/detail", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata=new String(bytes);

                try {
                    JSONObject jo=new JSONObject(rdata);
                    int states=Integer.parseInt(jo.getString("status"));

                    // Status 0 means the server refused, and "data" then holds the message text;
                    // any other status means "data" holds the item.
                    if(states==0){
                        DialogMessage dialogMessage = new DialogMessage(activity) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder bd,AlertDialog di) {
                                // Both dialog buttons close the screen, since without data there
                                // is nothing to show.
                                ReferenceDetailActivity.this.finish();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder bd,AlertDialog di) {
                                ReferenceDetailActivity.this.finish();
                            }
                        };
                        dialogMessage.ErrorMessage(jo.getString("data"));
                    }else{
                        // "data" is itself a JSON-encoded string, so it is parsed a second time
                        // before loadView reads fields from it.
                        loadView(new JSONObject(jo.getString("data")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Confirming requests the detail again, and cancelling closes the screen.
                DialogMessage dialogMessage = new DialogMessage(activity, true) {
                    @Override
                    public void determineOnClick(AlertDialog.Builder bd,AlertDialog di) {
                        di.dismiss();
                        getReferenceData();
                    }

                    @Override
                    public void cancelOnClick(AlertDialog.Builder bd,AlertDialog di) {
                        ReferenceDetailActivity.this.finish();
                    }
                };
                dialogMessage.ErrorMessage("加载失败，请重试");
            }
        });
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo()
    {
        // token is read before userId, so a stored record lacking user_id still sets token and
        // leaves userId unchanged.
        JSONObject userinfo=null;
        try {
            userinfo = UserInfoUtils.getUserInfo(this,"UserInfo");
            if(userinfo!=null)
            {
                token=userinfo.getString("auth_key");
                userId=userinfo.getInt("user_id");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any missing key throws JSONException, which stops filling at that point and leaves the
     * remaining views and the button listener as they were.
     */
    private void loadView(JSONObject data){
        try {
            //头像
            ImageView headImg=(ImageView)findViewById(R.id.iv_ref_haed_img);
            // head_img is a relative path appended to the image host.
            imageLoader.displayImage("https://img.project.example/" + data.getString("head_img"), headImg, options);

            //名称
            ( (TextView)(findViewById(R.id.tv_ref_user_name))).setText(data.getString("nickname"));
            //次数
            ( (TextView)(findViewById(R.id.tv_ref_pay_count))).setText(data.getString("pay_count")+"人订阅");
            //价格
            ( (TextView)(findViewById(R.id.tv_ref_price_text))).setText("￥"+data.getInt("price"));
            //时间
            ( (TextView)(findViewById(R.id.tv_ref_time_text))).setText("服务期: "+ DateTimeUtils.getTimeData(data.getString("start_at"),"yyyy-MM-dd")+"至"
                    +DateTimeUtils.getTimeData(data.getString("end_at"),"yyyy-MM-dd"));
            //内容详情
            ( (TextView)(findViewById(R.id.tv_ref_content_text))).setText(data.getString("summary"));
            //支付按钮
            Button but=(Button)findViewById(R.id.iv_reference_pay_but);
            final String title=data.getString("title");
            final int price = data.getInt("price");

            // The item status sets the button colour first; the ispay branch below may override
            // it.
            int status =data.getInt("status");

            //按 status 设置按钮背景
            setBackgroundResource(status,but);

            // ispay picks the button role: 0 not bought, 1 bought, 2 the viewer's own teacher
            // item; any other value leaves the button without a listener. Example: ispay 0 with
            // status 1 gives a gray button that does nothing when tapped.
            int ispay=data.getInt("ispay");
            switch (ispay){

                case 0://未支付状态

                    //只有 status 为 0 时才可以支付
                    if(data.getInt("status")==0) {
                        //支付
                        but.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // userId 0 means no stored user, so the login screen opens with
                                // request code 40; payment starts only on a tap after login.
                                if (userId == 0) {
                                    //跳转到登入页
                                    Intent intent = new Intent(ReferenceDetailActivity.this, LoginActivity.class);
                                    startActivityForResult(intent, 40);
                                } else {
                                    //提交订单
                                    Intent intent = new Intent(ReferenceDetailActivity.this, PayReferenceActivity.class);
                                    intent.putExtra("reference_id", referenceId);
                                    intent.putExtra("reference_name", title);
                                    intent.putExtra("reference_price", price);
                                    // Request code 20 routes the payment outcome, result 21, 22 or
                                    // 23, to onActivityResult.
                                    startActivityForResult(intent, 20);
                                }

                            }
                        });
                    }
                    break;
                case 1://已付费
                    //查看
                    but.setBackgroundResource(R.drawable.but_red_sheape);
                    but.setText("查看");
                    but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent=new Intent(ReferenceDetailActivity.this,UserNeiCanDetailActivity.class);
                            // The id is passed as a string, the same form this screen reads
                            // "referenceid" in.
                            intent.putExtra("referenceid", String.valueOf(referenceId) );
                            startActivity(intent);
                        }
                    });
                    break;
                case 2:// 讲师的资讯

                    but.setBackgroundResource(R.drawable.but_red_sheape);
                    but.setText("编辑");
                    but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent=new Intent(ReferenceDetailActivity.this,TeacherNeiCanDetailActivity.class);
                            intent.putExtra("referenceid", String.valueOf(referenceId) );
                            startActivity(intent);
                        }
                    });
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Maps the item status to a background: 0 red, 1 and 2 gray; any other value keeps the
     * layout's background.
     */
    private void setBackgroundResource(int status,Button but){

        switch (status){
            case 0:
                but.setBackgroundResource(R.drawable.but_red_sheape);
                break;
            case 1:
                but.setBackgroundResource(R.drawable.but_gray_shape);
                break;
            case 2:
                but.setBackgroundResource(R.drawable.but_gray_shape);
                break;
        }
    }

    //提示
    public void showToast(String  content) {
        // Shows a long toast centred on screen; used for payment results.
        Toast toast = Toast.makeText(this, content,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0); // 这里设置居中
        toast.show();
    }

    /**
     * The result code 40 is checked without looking at the request code, so any started screen
     * returning 40 triggers the reload, not only the login started with request 40.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //resultCode 为 40 时重新加载用户信息
        if(resultCode == 40)
        {
            //重新加载
            loadUserInfo();
            // loadUserInfo runs first so the reload carries the new user's token and ispay
            // reflects that user.
            getReferenceData();

            // The application object must be App with mainActivity set, because the main screen's
            // user id, user view, message count and MQTT connection are updated here.
            App app = (App) getApplicationContext();
            app.mainActivity.userid = userId;
            app.mainActivity.user.setUserInfoView();//重新加载用户信息

            // The old subscription is closed before any new connection, and the reconnect below
            // only happens for a signed-in user.
            app.mainActivity.closeMqttCallback();//关闭订阅

            app.mainActivity.getUnreadCount();//获取我的消息总数

            //mq
            if(userId>0) {
                //连接mq服务器
                app.mainActivity.stratMqttClient();//重新链接MQ
            }
        }

        if(requestCode == 20)
        {
            String msg = null;
            switch (resultCode)
            {
                case 21:
                    msg = "支付成功";
                    // Reloads so the button becomes "view", and also opens the bought item's
                    // detail screen directly.
                    getReferenceData();
                    //跳转到 详情页
                    Intent intent=new Intent(this,UserNeiCanDetailActivity.class);
                    intent.putExtra("referenceid", String.valueOf(referenceId) );
                    startActivity(intent);

                    break;
                case 22:
                    msg="支付取消";
                    break;
                case 23:
                    msg="支付错误";
                    break;
            }
            // Result codes other than 21 to 23, such as a screen closed without setting a result,
            // show no toast.
            if (null !=msg)
            {
                showToast(msg);
            }
        }
    }


}
