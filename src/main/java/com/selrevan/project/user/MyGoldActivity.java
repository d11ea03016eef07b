/*
 * Shows the user's gold balance, starting from the value passed in the "gold" extra, and lets the
 * user open the pay screen to top up. Credentials are read from stored user info once in onCreate.
 * When the pay screen returns, the balance is fetched with a token made from them, shown in the
 * label and kept in userGold. On back, result code 4001 is set only when a fetched balance is
 * positive and differs from the starting value, which tells the caller the balance changed.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.pay.UserPayActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGoldActivity extends MyAppCompatActivity {
    /**
     * Balance as passed in by the caller; on back it is compared with userGold to decide whether
     * to report a change.
     */
    private String goldCount = "0";
    private TextView goldCountTV;
    private int userid = 0;  //会员ID
    private String token; //会员签名
    /**
     * Stays 0 until a fetch succeeds, so leaving without returning from the pay screen never sets
     * a result.
     */
    public int userGold = 0;  //会员余额

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gold);

        //加载用户信息
        loadUserInfo();

        //返回按钮
        findViewById(R.id.activity_my_gold_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userGold > 0){
                    // Example: the screen started with "50" and a refresh returned 80, so 4001 is
                    // returned; if the refresh returned 50, no result is set.
                    if(Integer.parseInt(goldCount) != userGold){
                        setResult(4001);
                    }
                }

                finish();
            }
        });

        //充值按钮
        findViewById(R.id.activity_my_gold_paybtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyGoldActivity.this, UserPayActivity.class);
                // Request code 1 is what makes onActivityResult refresh the balance.
                startActivityForResult(intent,1);
            }
        });

        goldCount = getIntent().getStringExtra("gold");
        goldCountTV = (TextView)findViewById(R.id.activity_my_gold_count);
        goldCountTV.setText(goldCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //充值返回后刷新余额
        if(requestCode > 0){
            getUserAccountData();
        }
    }

    //加载用户信息
    private void loadUserInfo(){
        try {
            // If no stored info exists, userid stays 0 and token stays null, and later requests
            // are built from those values.
            JSONObject userinfo = UserInfoUtils.getUserInfo(MyGoldActivity.this,"UserInfo");
            if(userinfo != null){
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //获取账户余额
    private void getUserAccountData(){
        RequestParams params = new RequestParams();
        String tokenKey = UserInfoUtils.createUserToken(userid,token);
        params.put("token",tokenKey);

        final MyGoldActivity activity = MyGoldActivity.this;
        HttpClientHelper.get("https://mapi.sample-host.example/user/account-money", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Status 0 means the request was refused. The data field then holds a message,
                    // shown in a dialog whose two buttons both just close it.
                    if(states == 0){
                        DialogMessage dialogMessage = new DialogMessage((Context) activity) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        };

                        dialogMessage.ErrorMessage(jo.getString("data"));
                    }else{
                        // Any other status is taken as success, and data as the new balance; it is
                        // shown as text and parsed into userGold.
                        goldCountTV.setText(jo.getString("data"));
                        userGold = Integer.parseInt(jo.getString("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("网络错误");

            }
        });
    }

    public void showToast(String content){
        Toast toast = Toast.makeText(MyGoldActivity.this,content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
