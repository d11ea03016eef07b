/*
 * Charges the user's account through an in-app payment: it reads the user id and auth key from
 * stored user info, lets the user pick Alipay or WeChat, posts the entered amount to the charge
 * endpoint, and hands the returned order to the BeeCloud SDK. The SDK reports back through
 * bcCallback, which counts successful payments in successCount. The back button returns that count
 * as the activity result. onCreate must assign context before loadPayData runs, because WeChat
 * initialization and the payment calls use that field.
 */
package com.selrevan.project.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.beecloud.BCPay;
import cn.beecloud.BeeCloud;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPayActivity extends MyAppCompatActivity {
    private FrameLayout zfbLayout;
    private FrameLayout weixinLayout;
    private ImageView zfbBut;
    private ImageView weixinBut;
    private EditText etContent;
    /**
     * Selected channel: 0 sends "ALI_APP" and any other value sends "WX_APP". It starts at 1, so
     * WeChat is used until the Alipay row is tapped.
     */
    private int payType = 1;
    private String token;
    /**
     * Stays 0 when no user info is stored or user_id can't be read, and payButClick treats any
     * value of 0 or less as not logged in.
     */
    private int userid = 0;
    public Context context;
    /**
     * Starts at 1 and grows by one for each successful payment, so after two successes the back
     * button sends result code 3.
     */
    public int successCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pay);
        // Runs before the views are looked up and only fills token and userid.
        loadUserInfo();//加载数据
        zfbLayout = (FrameLayout) findViewById(R.id.fl_user_pay_zhifubao);
        weixinLayout = (FrameLayout) findViewById(R.id.fl_user_pay_weixin);
        zfbBut = (ImageView) findViewById(R.id.fl_user_pay_zhifubao_click);
        weixinBut = (ImageView) findViewById(R.id.fl_user_pay_weixin_click);
        etContent = (EditText) findViewById(R.id.et_user_pay_content);
        // Set here, before loadPayData and any payment request, because both the SDK calls and the
        // result toast read this field rather than the activity itself.
        context = this;

        findViewById(R.id.but_pay_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payButClick();
            }
        });
        zfbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 0;
                // Every tap on the row sets payType, but the check marks are swapped only when the
                // other row was the one selected.
                if (zfbBut.getVisibility() != View.VISIBLE) {
                    zfbBut.setVisibility(View.VISIBLE);
                    weixinBut.setVisibility(View.GONE);
                }
            }
        });
        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 1;
                if (weixinBut.getVisibility() != View.VISIBLE) {
                    weixinBut.setVisibility(View.VISIBLE);
                    zfbBut.setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.activity_user_pay_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code carries the success count instead of a standard result constant.
                setResult(successCount);
                finish();
            }
        });

        loadPayData("YOUR_BEECLOUD_APP_ID",
                "YOUR_BEECLOUD_APP_SECRET",
                "YOUR_WECHAT_APP_ID");
    }

    private void loadPayData(String appId, String appSecret, String WX_APPID) {
        // Live mode is selected, and the app credentials are set globally before WeChat is
        // initialized with its own app id.
        BeeCloud.setSandbox(false);
        BeeCloud.setAppIdAndSecret(appId, appSecret);
        BCPay.initWechatPay(context, WX_APPID);
    }

    public void setSuccessCount() {
        this.successCount++;
    }

    private void loadUserInfo() {
        try {
            // A missing key throws JSONException, which is only logged. If auth_key is read but
            // user_id is not, token is set while userid stays 0.
            JSONObject jsonObject = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (jsonObject != null) {
                token = jsonObject.getString("auth_key");
                this.userid = jsonObject.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void payButClick() {
        if (this.userid <= 0) {
            ErrorMessage("请登录");
            return;
        }
        String gold = etContent.getText().toString();
        if (!gold.isEmpty() && gold != "" && gold.length() > 0) {
            // The amount is in whole units. parseInt accepts only a decimal integer within int
            // range, and zero, negative or too large values are rejected below.
            int int_gold = Integer.parseInt(gold);
            if (int_gold <= 0 || int_gold > Integer.MAX_VALUE / 100) {
                showToast("请输入正确金额");
                return;
            }
            if (payType == 0) {
                userChargeData(int_gold, "ALI_APP");
            } else {
                userChargeData(int_gold, "WX_APP");
            }
        } else {
            showToast("请输入充值金额");
        }
    }

    //充值接口
    private void userChargeData(final int gold, final String type) {
        RequestParams requestParams = new RequestParams();
        // The request token is built from both userid and the stored auth key. The price is sent
        // in whole units, while the SDK below receives it multiplied by 100.
        String tokenKey = UserInfoUtils.createUserToken(this.userid, token);
        requestParams.put("token", tokenKey);
        requestParams.put("price", gold);
        requestParams.put("channel", type);
        HttpClientHelper.post("https://api.app.example/pay/charge", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The body is decoded with the platform default charset.
                String RDAT = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(RDAT);
                    // Any status other than 1 shows the server's "data" text to the user and
                    // starts no payment.
                    if (Integer.parseInt(jsonObject.getString("status")) != 1) {
                        showToast(jsonObject.getString("data"));
                    } else {
                        // "data" is itself a JSON string. Its order_id becomes the bill number
                        // passed to the SDK, so the payment is tied to the order the server
                        // created.
                        JSONObject object = new JSONObject(jsonObject.getString("data"));
                        // The amount is multiplied by 100 before it becomes the total fee: 5
                        // becomes 500. This is int arithmetic, so payButClick caps the input at 21474836.
                        int countGold = gold * 100;
                        if ("ALI_APP".equals(type)) {
                            BCPay.getInstance(context).reqAliPaymentAsync("金币充值", countGold, object.getString("order_id"), null, bcCallback);
                        } else {
                            BCPay.getInstance(context).reqWXPaymentAsync("金币充值", countGold, object.getString("order_id"), null, bcCallback);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Any failed request, whatever its status code, shows the same network error
                // toast.
                showToast("网络错误");
            }
        });
    }

    /**
     * Maps the SDK result string to a message. Only "SUCCESS" increments successCount, "CANCEL"
     * gets its own message, and every other result shows the failure text.
     */
    public BCCallback bcCallback = new BCCallback() {
        @Override
        public void done(BCResult bcResult) {
            String resultInfo = "充值失败";
            // The cast expects the SDK to deliver a BCPayResult to this callback.
            final BCPayResult bcPayResult = (BCPayResult) bcResult;
            switch (bcPayResult.getResult()) {
                case "SUCCESS":
                    resultInfo = "充值成功";
                    setSuccessCount();
                    break;
                case "CANCEL":
                    resultInfo = "充值取消";
                    break;
                case "FAIL":
                    resultInfo = "充值失败";
                    break;
                default:
                    resultInfo = "充值失败";
            }
            final String show = resultInfo;
            // Uses the context field, because inside this anonymous class "this" is the callback
            // rather than the activity.
            Toast toast = Toast.makeText(context, show, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    };


    /**
     * Opens a login prompt through DialogMessage.LoginMessage. Confirm dismisses it, and cancel
     * does nothing here.
     */
    private void ErrorMessage(String content) {
        DialogMessage dialogMessage = new DialogMessage(this) {
            @Override
            public void determineOnClick(AlertDialog.Builder builder, AlertDialog alertDialog) {
                alertDialog.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog alertDialog) {
            }
        };
        dialogMessage.LoginMessage(content);
    }

    public void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
