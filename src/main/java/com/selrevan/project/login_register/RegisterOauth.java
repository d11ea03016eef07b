/*
 * Runs the phone-verification step of registering through a third-party account: it reads the
 * account's openid, suggested user name and type from the launching Intent, prefills the name
 * field, and wires the field and button listeners. Tapping the code button calls
 * register/phone-code and, on a success status, starts a one-second countdown that hides the
 * button until it can be pressed again. Tapping the register button first checks the entered code
 * with user/compare-code and, only when that passes, posts the oauth registration. On success it
 * saves the returned user data, notifies listeners of the login, returns result code 40 and
 * closes. Every response body is read as JSON whose "status" of 0 means failure, with "data"
 * holding the message to show.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方注册的手机认证
 */

public class RegisterOauth extends MyAppCompatActivity {
    private TextView tvCode;//验证码发出效果
    private TextView tvTimeContent;//验证码发出提示效果
    private EditText etName;//名字
    private EditText etCode;//验证码
    private ImageButton butClear;//清除名字按钮
    private Button butCode;//重新发送验证码按钮
    /**
     * Countdown value shown in tvCode; each tick decrements before displaying, so the first value
     * shown is 59, and after 0 the next tick makes it -1, which resets it to 60 and stops the
     * countdown.
     */
    private int startCount = 60;//验证码倒计时秒数
    /**
     * Created together with runnable on the first code-button tap and then reused for every later
     * countdown, so the same Runnable is posted and removed each time.
     */
    private Handler handler;//发送验证码提示
    private Runnable runnable;
    private Button oauthBut;//快速登陆注册
    private ImageView ivName;
    private ImageView ivPhone;
    private EditText etPhone;
    /**
     * Set to true when a code request starts; cleared again on a network failure, a status of 0,
     * an unparsable body or any countdown tick, which lets the button send again.
     */
    private Boolean isClickBtn = false;

    /**
     * openId and type come from the Intent and are sent unchanged to register/oauth; userName is
     * used only to prefill the name field.
     */
    private String openId;
    private String userName;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_oauth);
        initData();
    }

    /**
     * Checks the typed code against the phone by GET to compare-code, passing the phone as "key";
     * a status of 0 shows the server's "data" text in a dialog, and any other status moves on to
     * registerOauth, so registration is never posted before the code passes.
     */
    private void registerValidCode() {
        RequestParams params = new RequestParams();
        params.put("key",etPhone.getText());
        params.put("code",etCode.getText());
        HttpClientHelper.get("https://mapi.sample-media.example/user/compare-code", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 0) {
                        DialogMessage dialog = new DialogMessage(RegisterOauth.this) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder builder, AlertDialog alert) {
                                alert.dismiss();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog alert) {

                            }
                        };
                        dialog.LoginMessage(jo.getString("data"));
                    }else {
                        //注册
                        registerOauth();
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON, or has no "status" or "data", only prints the
                    // stack trace and gives the user no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ErrorMessage("请检查网络");
            }
        });
    }

    /**
     * Posts the name, type, phone and openid to register/oauth with the field values as they are
     * at the moment of the call, after the code has already passed compare-code.
     */
    private void registerOauth() {
        RequestParams params = new RequestParams();
        params.put("nickname", etName.getText());
        params.put("type", type);
        params.put("phone",etPhone.getText());
        params.put("openid", openId);
        // Sex is always sent as 3, the same value RegisterUser sends when no sex was chosen.
        params.put("sex", 3);

        HttpClientHelper.post("https://mapi.sample-media.example/register/oauth", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 0) {
                        DialogMessage dialog = new DialogMessage(RegisterOauth.this) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder builder, AlertDialog alert) {
                                alert.dismiss();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog alert) {

                            }
                        };
                        dialog.LoginMessage(jo.getString("data"));
                    } else {
                        //登陆完成
                        if(UserInfoUtils.setUserInfo(RegisterOauth.this,"UserInfo",jo.getString("data"))){
                            //登陆成功
                            NotifyUpdateDataManager.getInstance().loginSuccess();
                            // Result code 40 is the value the other registration screens in this
                            // package use to pass completion back up to the screen that started
                            // them.
                            setResult(40);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // As in registerValidCode, a malformed body is only logged to the stack trace.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ErrorMessage("请检查网络");
            }
        });
    }

    /**
     * Reads the Intent extras and binds every view and listener; it must run after setContentView,
     * because each findViewById depends on the register_oauth layout.
     */
    private void initData() {
        //赋值
        Intent intent = getIntent();
        openId = intent.getStringExtra("openid");
        userName = intent.getStringExtra("username");
        type = intent.getStringExtra("type");

        etName = (EditText) findViewById(R.id.oaut_et_name);
        etCode = (EditText) findViewById(R.id.oaut_et_code);
        // Prefills the name from the third-party account; if the "username" extra is missing the
        // field is left empty.
        etName.setText(userName);

        butClear = (ImageButton) findViewById(R.id.oaut_ib_name);
        butClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etName.setText("");
            }
        });

        ivName = (ImageView) findViewById(R.id.oaut_iv_name);
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The highlighted icon is shown on focus; the normal icon comes back only when
                // focus leaves an empty field, so a filled field keeps the highlighted icon.
                if (hasFocus)
                    ivName.setImageResource(R.mipmap.login_name_h);
                else if (etName.getText().toString().isEmpty())
                    ivName.setImageResource(R.mipmap.login_name_n);
            }
        });

        tvCode = (TextView) findViewById(R.id.oaut_tv_time);
        tvTimeContent = (TextView) findViewById(R.id.oaut_tv_timecontent);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear button is visible only while the name has text; setting the prefilled
                // name above already fires this, so it appears at start when a name was supplied.
                if (etName.getText().toString().isEmpty()) {
                    butClear.setVisibility(View.GONE);
                } else {
                    butClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPhone = (EditText) findViewById(R.id.oaut_et_phone) ;
        ivPhone = (ImageView) findViewById(R.id.oaut_iv_phone);
        butCode = (Button) findViewById(R.id.oaut_but_code);
        /**
         * 注册尝试发送验证码
         */
        butCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a code request is in flight, further taps only show a centered toast and
                // send nothing.
                if (isClickBtn) {
                    Toast toast = Toast.makeText(getApplicationContext(), "请不要重复点击!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The Handler and Runnable are built only once; later taps reuse them, so
                    // startCount carries on from the value left by the last reset.
                    if (handler == null) { //为了计时效果 所以需要handler
                        handler = new Handler();
                        runnable = new Runnable() {  //每秒执行一次的倒计时
                            @Override
                            public void run() {
                                // Each tick clears the click guard; the button itself stays hidden
                                // while the countdown runs, so it cannot be tapped until the reset
                                // branch shows it again.
                                isClickBtn = false;
                                startCount--;
                                // Reset branch: stop any pending tick, restore 60, relabel the
                                // button "重新发送" and swap the countdown texts back for the button.
                                if (startCount < 0) {
                                    handler.removeCallbacks(runnable);
                                    startCount = 60;
                                    butCode.setText("重新发送");
                                    butCode.setVisibility(View.VISIBLE);
                                    tvCode.setVisibility(View.GONE);
                                    tvTimeContent.setVisibility(View.GONE);
                                } else {
                                    // The swap from button to countdown texts happens only on the
                                    // first tick of a run, when the button is still visible.
                                    if (butCode.getVisibility() != View.GONE) {
                                        butCode.setVisibility(View.GONE);
                                        tvCode.setVisibility(View.VISIBLE);
                                        tvTimeContent.setVisibility(View.VISIBLE);
                                    }
                                    tvCode.setText("" + startCount);
                                    // Reschedules itself one second later, so a full run shows 59
                                    // down to 0 and resets on the next tick, about 61 seconds
                                    // after the send succeeded.
                                    handler.postDelayed(runnable, 1000);
                                }
                            }
                        };
                    }
                    // The guard is set before the request goes out, so a second tap before the
                    // response arrives is turned away by the toast branch.
                    isClickBtn = true;
                    //发送验证
                    sendCodeValidation();
                }
            }
        });
        ((ImageButton) findViewById(R.id.but_ret_register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        oauthBut = (Button) findViewById(R.id.oaut_but_click);
        oauthBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the two-step chain: code check first, then registration.
                registerValidCode();
            }
        });
    }

    /**
     * 发送验证码
     */
    public void sendCodeValidation() {
        // Asks the server to send a code to the typed phone; the countdown starts only on a
        // nonzero status, and this relies on handler and runnable having been created by the
        // code-button listener.
        RequestParams params = new RequestParams();
        params.put("phone", etPhone.getText());
        HttpClientHelper.get("https://mapi.sample-media.example/register/phone-code", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 0) {
                        //失败
                        isClickBtn = false;
                        ErrorMessage(jo.getString("data"));
                    } else {
                        //成功
                        handler.postDelayed(runnable, 1000);
                    }
                } catch (JSONException e) {
                    isClickBtn = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                //网络请检查
                isClickBtn = false;
                ErrorMessage("请检查网络");
            }
        });
    }

    /**
     * Passes the text to LoginMessage of a DialogMessage whose confirm callback dismisses the
     * alert and whose cancel callback does nothing; it is used for network failures and for
     * messages sent by the server.
     */
    private void ErrorMessage(String data) {
        DialogMessage dialog = new DialogMessage(this) {
            @Override
            public void determineOnClick(AlertDialog.Builder builder, AlertDialog alert) {
                alert.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog alert) {

            }
        };
        dialog.LoginMessage(data);
    }
}
