/*
 * Handles the first step of phone registration: requesting a verification code for the entered
 * number, showing a 60-second countdown once the server accepts the request, and checking the code
 * before moving on. sendCodeValidation starts the countdown Runnable only on a non-zero status,
 * and isClickBtn rejects repeat taps while a request is pending. validationCode opens RegisterUser
 * for result with request code 40; when that request returns, this activity sets result 40 and
 * finishes too. The next button turns orange only while both fields are non-empty, but it calls
 * validationCode in either state.
 */
package com.selrevan.project.login_register;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyAppCompatActivity {

    private EditText etCode;//验证码
    private EditText etPhone;//获取验证码的电话号码
    private Button tiemBut; //重新获取的Button
    private TextView tvCode;//倒计时的数字
    private TextView tvTimeContent;//倒计时后面的文字

    private Button butNext; //下一步按钮 点击调到下一个界面
    /**
     * Remembers which background the next button has, so setBackgroundResource runs only on a
     * change; it does not enable or disable the button.
     */
    private boolean isNext = false;//下一步按钮默认为灰色

    /**
     * Created on the first tap together with runnable, then reused for every later countdown.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Seconds left; each tick decrements before displaying, so 59 is the first number shown and 0
     * the last, and the following tick reaches -1, resets to 60 and shows the resend button.
     */
    private int startCount = 60;

    /**
     * Set before a code request is sent and cleared when that request fails, and also by every
     * countdown tick.
     */
    private Boolean isClickBtn = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        loadViewClick();
    }

    private void loadViewClick() {
        etCode = (EditText) findViewById(R.id.register_et_code);
        etPhone = (EditText) findViewById(R.id.register_et_phone);
        tvTimeContent = (TextView) findViewById(R.id.register_tv_timecontent);
        tvCode = (TextView) findViewById(R.id.register_tv_time);
        tiemBut = (Button) findViewById(R.id.register_but_code);
        tiemBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickBtn) {
                    Toast toast = Toast.makeText(RegisterActivity.this.getApplicationContext(), "请不要重复点击!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The handler and runnable are built only once; later taps reuse them with
                    // startCount already reset to 60.
                    if (handler == null) {
                        handler = new Handler();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                // The resend button is hidden during the countdown, so clearing
                                // the flag on each tick only matters once the reset branch shows
                                // it again.
                                isClickBtn = false;
                                startCount--;
                                if (startCount < 0) {
                                    // This branch posts nothing, so the chain of ticks stops;
                                    // removeCallbacks also drops any copy that might still be
                                    // queued.
                                    handler.removeCallbacks(runnable);
                                    startCount = 60;//重新赋值
                                    tiemBut.setText("重新发送");
                                    tiemBut.setVisibility(View.VISIBLE);
                                    tvCode.setVisibility(View.GONE);
                                    tvTimeContent.setVisibility(View.GONE);
                                } else {
                                    // Swaps the resend button for the countdown views on the first
                                    // tick only; later ticks find it GONE and just update the
                                    // number.
                                    if (tiemBut.getVisibility() != View.GONE) {
                                        tiemBut.setVisibility(View.GONE);
                                        tvCode.setVisibility(View.VISIBLE);
                                        tvTimeContent.setVisibility(View.VISIBLE);
                                    }
                                    tvCode.setText("" + startCount);
                                    // Reposting itself one second later is what keeps the
                                    // countdown running.
                                    handler.postDelayed(runnable, 1000);
                                }
                            }
                        };
                    }
                    // Set before the request goes out so taps during the network call are rejected
                    // with the toast.
                    isClickBtn = true;
                    sendCodeValidation();
                }
            }
        });

        //下一步按钮的点击事件
        butNext = (Button) findViewById(R.id.register_but_verify_code);
        butNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs whether or not the button is orange; the server response decides what
                // happens.
                validationCode(); //验证发送的验证码是否正确
            }
        });


        //对两个Edite编辑框的内容进行监听
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both watchers apply the same rule so the colour is right whichever field
                // changes; for example phone filled and code empty gives gray, and typing one code
                // digit turns it orange.
                if (etPhone.getText().toString().isEmpty() || etCode.getText().toString().isEmpty()) {
                    if (isNext) {
                        isNext = false;
                        butNext.setBackgroundResource(R.drawable.but_gray_shape);
                    }

                } else {
                    if (!isNext) {
                        isNext = true;
                        butNext.setBackgroundResource(R.drawable.but_orange_sheape);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Identical check to the phone watcher, triggered by edits to the code field.
                if (etPhone.getText().toString().isEmpty() || etCode.getText().toString().isEmpty()) {
                    if (isNext) {
                        isNext = false;
                        butNext.setBackgroundResource(R.drawable.but_gray_shape);
                    }
                } else {
                    if (!isNext) {
                        isNext = true;
                        butNext.setBackgroundResource(R.drawable.but_orange_sheape);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //退出该Activity
        ImageButton butret = (ImageButton) findViewById(R.id.but_ret_register);
        butret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });
    }


    /***
     * 验证点击下一步后发送的验证码是否正确
     */
    private void validationCode() {
        // Captured as final strings so the handler forwards to RegisterUser exactly the values
        // that were checked.
        final String phone = etPhone.getText().toString();
        final String code = etCode.getText().toString();
        RequestParams params = new RequestParams();
        params.put("key", phone);
        params.put("code", code);
        HttpClientHelper.get("https://mapi.portal.example/user/compare-code", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // status 0 means the code was rejected, and data holds the message to show.
                    if (states == 0) {
                        ErrorMessage(jo.getString("data"));
                    } else {
                        //验证码验证成功 跳转到完善信息界面
                        Intent intent = new Intent(RegisterActivity.this, RegisterUser.class);
                        intent.putExtra("phone", phone);
                        intent.putExtra("code", code);
                        // Request code 40 is what onActivityResult below waits for before closing
                        // this screen.
                        RegisterActivity.this.startActivityForResult(intent, 40);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorMessage("数据解析失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                ErrorMessage("请检查网络");
            }
        });
    }


    /***
     * 点击发送验证码 进行请求
     */
    public void sendCodeValidation() {

        RequestParams params = new RequestParams();
        // Sends the phone Editable without checking that it is empty or well-formed; the server's
        // status decides.
        params.put("phone", etPhone.getText());
        HttpClientHelper.get("https://mapi.portal.example/register/phone-code", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 0) {
                        // On rejection the flag is reset so the user can retry, and no countdown
                        // starts.
                        isClickBtn = false;
                        ErrorMessage(jo.getString("data"));
                    } else {
                        // Relies on handler and runnable, which the click handler creates before
                        // it calls this method; the first tick fires one second after the server
                        // accepts.
                        handler.postDelayed(runnable, 1000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isClickBtn = false;
                    ErrorMessage("数据解析失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network failure also resets the flag, so the code can be requested again.
                isClickBtn = false;
                ErrorMessage("请检查网络");
            }
        });
    }

    /***
     * 报错的信息提示框
     */
    private void ErrorMessage(String Message) {
        // The confirm callback dismisses the dialog and the cancel callback does nothing; the text
        // is handed to LoginMessage.
        DialogMessage dialog = new DialogMessage(RegisterActivity.this) {
            @Override
            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {

            }
        };
        dialog.LoginMessage(Message);
    }

    /**
     * 响应回调监听
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked: once RegisterUser returns for request 40 in any way,
        // including the back button, this screen sets result 40 and closes.
        if (requestCode == 40) {
            setResult(40);
            this.finish();
        }
    }
}
