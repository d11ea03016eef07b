/*
 * Password-reset screen. The code button disables itself and requests an SMS code for the entered
 * phone. On success a 60-second countdown is shown on the button; the reset button then sends
 * phone, code and new password together. Every failure is shown in a dialog through ErrorMessage,
 * and a successful reset shows the server's message and closes the screen.
 */
package com.selrevan.project.login_register;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码：手机验证码后设置新密码
 */
public class ForgetPasswordActivity extends MyAppCompatActivity {

    private EditText etPhone;
    private EditText etCode;
    private EditText etPaw;
    private Button tiemBut;
    /**
     * Created on the main thread, so the countdown ticks update the button on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Seconds left before a code can be requested again; set back to 60 when the countdown ends.
     */
    private int startCount = 60;

    /**
     * One tick per second. The first run shows 59 seconds left; when the count drops below 0 it
     * resets to 60 and re-enables the button, about 60 seconds after the first tick.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startCount--;
            if (startCount < 0) {
                startCount = 60;
                tiemBut.setEnabled(true);
                tiemBut.setText("重新发送");
            } else {
                tiemBut.setText(startCount + "秒后重发");
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        etPhone = (EditText) findViewById(R.id.forget_et_phone);
        etCode = (EditText) findViewById(R.id.forget_et_code);
        etPaw = (EditText) findViewById(R.id.forget_et_paw);
        tiemBut = (Button) findViewById(R.id.forget_but_code);
        tiemBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so repeated taps send one request. Each failure path
                // re-enables the button, while success leaves it disabled until the countdown
                // ends.
                tiemBut.setEnabled(false);
                sendCodeValidation();
            }
        });
        findViewById(R.id.forget_but_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        findViewById(R.id.but_ret_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /***
     * 发送验证码
     */
    private void sendCodeValidation() {
        RequestParams params = new RequestParams();
        params.put("phone", etPhone.getText().toString());
        HttpClientHelper.get("https://mapi.portal.example/register/phone-code", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject jo = new JSONObject(new String(bytes));
                    // A status of 0 means the server refused, with its message in "data". Any
                    // other value is taken as sent and starts the countdown.
                    if (Integer.parseInt(jo.getString("status")) == 0) {
                        tiemBut.setEnabled(true);
                        ErrorMessage(jo.getString("data"));
                    } else {
                        // post, not postDelayed, so the first tick shows at once.
                        handler.post(runnable);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tiemBut.setEnabled(true);
                    ErrorMessage("数据解析失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                tiemBut.setEnabled(true);
                ErrorMessage("请检查网络");
            }
        });
    }

    /***
     * 设置新密码
     */
    private void resetPassword() {
        RequestParams params = new RequestParams();
        params.put("phone", etPhone.getText().toString());
        params.put("code", etCode.getText().toString());
        params.put("password", etPaw.getText().toString());
        HttpClientHelper.post("https://mapi.portal.example/user/reset-password", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject jo = new JSONObject(new String(bytes));
                    // Same convention as the code request: 0 shows the server's message, anything
                    // else counts as success.
                    if (Integer.parseInt(jo.getString("status")) == 0) {
                        ErrorMessage(jo.getString("data"));
                    } else {
                        Toast.makeText(getApplicationContext(), jo.getString("data"), Toast.LENGTH_SHORT).show();
                        // Closes the screen only after a successful reset, returning to the
                        // previous one.
                        finish();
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

    /**
     * Shows message in a DialogMessage; confirm dismisses it and cancel does nothing.
     */
    private void ErrorMessage(String message) {
        new DialogMessage(this) {
            @Override
            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {
            }
        }.LoginMessage(message);
    }
}
