/*
 * Subscribes to one reference using the same two-step payment as the gift screen. payOrder posts
 * the reference id and price to the order endpoint, and a status 1 reply yields an order_id that
 * BCPay charges in fen. bcCallback turns the outcome into the activity result and then finishes.
 * BeeCloud is set up in onCreate before the pay button can be used, and pressing back reports the
 * cancel code.
 */
package com.selrevan.project.pay;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.beecloud.BCPay;
import cn.beecloud.BeeCloud;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to one reference: the server makes the order, BeeCloud takes the payment. Answers the
 * caller (request 20) with 21 paid, 22 cancelled or 23 failed.
 */
public class PayReferenceActivity extends MyAppCompatActivity {
    /**
     * Both values come from the launching intent; a missing extra gives 0.
     */
    private int referenceId;
    private int price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_reference);
        referenceId = getIntent().getIntExtra("reference_id", 0);
        price = getIntent().getIntExtra("reference_price", 0);
        ((TextView) findViewById(R.id.tv_pay_reference_name)).setText(getIntent().getStringExtra("reference_name"));
        ((TextView) findViewById(R.id.tv_pay_reference_price)).setText("￥" + price);

        findViewById(R.id.activity_pay_reference_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.but_pay_reference_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payOrder();
            }
        });

        BeeCloud.setSandbox(false);
        BeeCloud.setAppIdAndSecret("YOUR_BEECLOUD_APP_ID", "YOUR_BEECLOUD_APP_SECRET");
        BCPay.initWechatPay(this, "YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, so the caller's onActivityResult receives 22, the same
        // code as a cancelled payment.
        setResult(22);
        super.onBackPressed();
    }

    //下单后支付
    private void payOrder() {
        RequestParams params = new RequestParams();
        JSONObject userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
        try {
            if (userinfo != null) {
                params.put("token", UserInfoUtils.createUserToken(userinfo.getInt("user_id"), userinfo.getString("auth_key")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // item_type 20 marks a reference order; unlike the gift order it sends no seller id and no
        // count.
        params.put("item_type", "20");
        params.put("item_id", referenceId);
        params.put("price", price);
        params.put("channel", "WX_APP");
        HttpClientHelper.post("https://api.app.example/pay/order", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject jo = new JSONObject(new String(bytes));
                    // The string status is parsed; anything but 1 shows the server's data text and
                    // leaves the screen open.
                    if (Integer.parseInt(jo.getString("status")) != 1) {
                        showToast(jo.getString("data"));
                    } else {
                        // data holds a nested JSON string, which is parsed again for order_id.
                        String orderId = new JSONObject(jo.getString("data")).getString("order_id");
                        // Yuan to fen: a price of 50 is sent as 5000.
                        BCPay.getInstance(PayReferenceActivity.this).reqWXPaymentAsync("内参订阅", price * 100, orderId, null, bcCallback);
                    }
                } catch (JSONException e) {
                    // A reply that isn't valid JSON is only logged, and nothing is shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On a transport failure the screen stays open, so the user can retry.
                showToast("网络错误");
            }
        });
    }

    private BCCallback bcCallback = new BCCallback() {
        @Override
        public void done(BCResult bcResult) {
            String result = ((BCPayResult) bcResult).getResult();
            // Unknown result strings fall through to 23.
            setResult("SUCCESS".equals(result) ? 21 : "CANCEL".equals(result) ? 22 : 23);
            finish();
        }
    };

    public void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
