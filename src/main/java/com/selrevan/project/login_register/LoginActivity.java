/*
 * Runs a full-screen sign-in screen with two routes: an account and password form posted to the
 * login endpoint, and third-party authorisation through the UMShareAPI social SDK followed by a
 * lookup on the oauth-login endpoint. Both routes end the same way on success: the response's data
 * string is stored under the "UserInfo" key through UserInfoUtils, NotifyUpdateDataManager is told
 * of the login, result code 40 is set and the activity finishes. When the lookup reports status 0,
 * the flow moves on to RegisterOauth instead, either directly or after a second SDK call fetches
 * profile fields through userInfoAuthListener. The isClickedOtherLoginBtn flag is shared by the
 * three third-party buttons and umAuthListener so that only one authorisation starts at a time,
 * and onActivityResult hands every result on to the SDK.
 */
package com.selrevan.project.login_register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.interfaces.NotifyUpdateDataManager;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText textAccount; // 账号编辑框
    private EditText textPaw; // 密码编辑框
    private ImageView imgAccount; // 账号显示图标 这边图标分为正常状态和选中状态
    private ImageButton imgButAccount; // 账号清空编辑框内容的Button
    private ImageView imgPaw; // 密码显示图标 这边图标分为正常状态和选中状态
    private ImageButton imgButPaw; // 密码 显示或者隐藏明文的按钮
    private Button loginBut; // 登陆的按钮

    /**
     * Assigned in oauthLoginClick during onCreate; onActivityResult dereferences it, so that
     * assignment has to happen before any result can arrive.
     */
    private UMShareAPI mShareAPI = null;
    /**
     * Shared guard for the three third-party buttons: set true when an authorisation starts, and
     * cleared in each of umAuthListener's complete, error and cancel callbacks; loginOauthPost and
     * userInfoAuthListener do not touch it.
     */
    private Boolean isClickedOtherLoginBtn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏模式
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        // These lookups must come after setContentView, because findViewById finds nothing before
        // a layout is set and the listener registrations below would then throw.
        textAccount = (EditText) findViewById(R.id.edit_text_account);
        textPaw = (EditText) findViewById(R.id.edit_text_paw);
        imgAccount = (ImageView) findViewById(R.id.img_account);
        imgButAccount = (ImageButton) findViewById(R.id.img_but_cancel);

        imgPaw = (ImageView) findViewById(R.id.img_paw);
        imgButPaw = (ImageButton) findViewById(R.id.img_but_look_paw);
        loginBut = (Button) findViewById(R.id.but_login_click);

        //电话号码 和密码的编辑监听事件
        textAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text rather than s; the clear button is visible only
                // while the account has at least one character, so typing "a" shows it and
                // deleting that character hides it again.
                if (!textAccount.getText().toString().isEmpty()) {
                    imgButAccount.setVisibility(View.VISIBLE);
                } else {
                    imgButAccount.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textPaw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the account watcher: the show/hide-password toggle is visible only
                // while the password is non-empty.
                if (textPaw.getText().toString().isEmpty()) {
                    imgButPaw.setVisibility(View.GONE);
                } else {
                    imgButPaw.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //帐号和密码框图标的判断
        textAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus switches the icon to its _h drawable, and losing focus returns it
                // to _n only when the field is empty, so a filled field keeps the _h icon after
                // focus moves away.
                if (hasFocus) {
                    imgAccount.setImageResource(R.mipmap.login_name_h);
                } else {
                    //跟进账号是否有内容来决定
                    if (textAccount.getText().toString().isEmpty()) {
                        imgAccount.setImageResource(R.mipmap.login_name_n);
                    }
                }
            }
        });

        textPaw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Same icon rule as the account field, with the password drawables.
                    imgPaw.setImageResource(R.mipmap.login_pw_h);
                } else {
                    //跟进密码框内容是否有内容来决定
                    if (textPaw.getText().toString().isEmpty()) {
                        imgPaw.setImageResource(R.mipmap.login_pw_n);
                    }
                }
            }
        });

        //取消编辑框中输入的电话号码
        imgButAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the account TextWatcher, which then hides this button
                // because the field is empty.
                textAccount.setText("");
            }
        });

        //显示和隐藏密码控件
        imgButPaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares against the shared HideReturnsTransformationMethod singleton: any other
                // transformation, including none, switches to plain text; otherwise it goes back
                // to PasswordTransformationMethod masking, so each tap toggles.
                if (textPaw.getTransformationMethod() != HideReturnsTransformationMethod.getInstance()) {
                    //设置为可见
                    textPaw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //设置为不可见
                    textPaw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        //登陆按钮的点击事件
        loginBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginUserInfo();
            }
        });

        //第三方登陆监听事件
        oauthLoginClick();

        //取消登陆
        ImageButton butRet = (ImageButton) findViewById(R.id.but_ret_userlogin);
        butRet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadButClick();
    }

    private void loadButClick() {
        //忘记密码按钮的点击事件
        findViewById(R.id.text_view_forget_paw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started with startActivity, so no result comes back to this screen.
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        //注册的点击事件
        TextView textViewRegister = (TextView) findViewById(R.id.text_view_register);
        textViewRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a request code, so the result 40 that RegisterActivity sets is
                // not delivered to this activity.
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });
    }


    /***
     * 登陆的网络请求
     */
    private void loginUserInfo() {
        // Sends the Editable contents of both fields exactly as entered, with no empty check; the
        // response's status alone decides the outcome.
        RequestParams params = new RequestParams();
        params.put("user_id", textAccount.getText());
        params.put("pwd", textPaw.getText());
        HttpClientHelper.post("https://passport.portal.example/login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset.
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // status 0 means failure and data holds the message to show; any other number
                    // is treated as success with data holding the user record to store.
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 0) {//登陆出错了
                        ErrorMessage(jo.getString("data"));
                        return;
                    }
                    //存储用户信息 保存到本地
                    Boolean isSave = UserInfoUtils.setUserInfo(LoginActivity.this, "UserInfo", jo.getString("data"));
                    if (isSave) {//保存成功了之后再跳转到实际页面
                        // hideSoftKeyboard needs a focused view for its window token, so it runs
                        // while the activity is still open, before finish.
                        hideSoftKeyboard();
                        //登陆成功发送更新请求
                        NotifyUpdateDataManager.getInstance().loginSuccess();
                        // The same value 40 is used by RegisterActivity as both its request code
                        // and its result code.
                        LoginActivity.this.setResult(40); //关闭之前的界面
                        LoginActivity.this.finish(); //关闭自身
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON, or lacks status or data, ends up here and
                    // shows a generic login-failed dialog.
                    ErrorMessage("登录失败");
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                //网络报错了
                ErrorMessage("请检查网络");
            }
        });
    }

    /***
     * 报错的信息提示框
     */
    private void ErrorMessage(String Message) {
        // The confirm callback dismisses the dialog and the cancel callback does nothing; the
        // message text is handed to LoginMessage.
        DialogMessage dialog = new DialogMessage(LoginActivity.this) {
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
     * 隐藏软键盘
     */
    public void hideSoftKeyboard() {
        // Takes the window token from whichever view has focus; with no focused view the keyboard
        // is left as it is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /***
     * 第三方登陆的点击事件
     */
    private void oauthLoginClick() {
        // Kept in a field so the click handlers, the listeners and onActivityResult all use the
        // same instance.
        mShareAPI = UMShareAPI.get(this);//这个是用户授权部分
        ImageView imgButWeixin = (ImageView) findViewById(R.id.img_but_weixin); // 微信登陆 按钮监听事件
        ImageView imgButQq = (ImageView) findViewById(R.id.img_but_qq); // QQ登陆 按钮监听事件
        ImageView imgButXinlang = (ImageView) findViewById(R.id.img_but_xinlan);// 新浪登陆 按钮监听事件

        //微信登陆的点击事件
        imgButWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any of the three authorisations is in progress, a tap on any of the
                // buttons only shows the centred toast instead of starting another.
                if (!isClickedOtherLoginBtn) {
                    isClickedOtherLoginBtn = true;
                    mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "请不要重复点击!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        //QQ登陆的点击事件
        imgButQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickedOtherLoginBtn) {
                    isClickedOtherLoginBtn = true;
                    // Same guard as the first button, starting the SHARE_MEDIA.QQ authorisation.
                    mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, umAuthListener);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "请不要重复点击!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        //新浪登陆的
        imgButXinlang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickedOtherLoginBtn) {
                    isClickedOtherLoginBtn = true;
                    // Same guard again, starting the SHARE_MEDIA.SINA authorisation.
                    mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.SINA, umAuthListener);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "请不要重复点击!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    /***
     * 登陆授权的回调接口
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        // Maps the platform to the server's type string and pulls the platform's own id out of the
        // returned map, then asks the server whether that id is already bound.
        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            // Cleared first so the buttons work again whatever the outcome of the server lookup.
            isClickedOtherLoginBtn = false;
            String type = "";
            // Switches on the enum's name; for example WEIXIN becomes type "weixin". Any other
            // platform leaves type empty, no branch of the second switch matches, and nothing is
            // sent.
            switch (share_media.name()) {
                case "WEIXIN":
                    type = "weixin";
                    break;
                case "SINA":
                    type = "weibo";
                    break;
                case "QQ":
                    type = "qq";
                    break;
            }
            switch (type) {
                case "weixin":
                    // Each platform supplies its id under a different key: unionid, uid (plus
                    // userName for weibo) or openid; a missing key yields null from Map.get, and
                    // that null is passed on unchanged.
                    String unionid = map.get("unionid");
                    loginOauthPost(unionid, "weixin", "", share_media);
                    break;
                case "weibo":
                    String uid = map.get("uid");
                    String userName = map.get("userName");
                    loginOauthPost(uid, "weibo", userName, share_media);
                    break;
                case "qq":
                    String openid = map.get("openid");
                    loginOauthPost(openid, "qq", "", share_media);
                    break;
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // Frees the buttons and shows a centred failure toast; the platform name is only
            // logged.
            isClickedOtherLoginBtn = false;
            Toast toast = Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Log.d("第三方登录失败", share_media.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            // Cancellation frees the buttons and logs the platform, with nothing shown to the
            // user.
            isClickedOtherLoginBtn = false;
            Log.d("第三方登录取消", share_media.toString());
        }
    };

    /**
     * 发送第三方登陆的请求信息 判断是否已经绑定其他账号
     */
    private void loginOauthPost(final String openid, final String type, final String userName, final SHARE_MEDIA share_media) {

        // Only type and openid are sent; userName and share_media are kept for the follow-up step
        // when the server reports the identity as unbound.
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("openid", openid);
        HttpClientHelper.get("https://passport.portal.example/oauth-login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    //判断请求的数据是否出错了
                    int states = Integer.parseInt(jo.getString("status"));
                    // status 0 means no phone-bound account exists yet for this identity, so
                    // registration continues instead of login.
                    if (states == 0) {//判断是否绑定了手机号
                        // The weibo route goes straight to RegisterOauth with the id and name
                        // already at hand; other types first fetch profile fields, and
                        // userInfoAuthListener then opens RegisterOauth.
                        if (type == "weibo") {//新浪不调用用户信息接口 不需要
                            Intent intent = new Intent(LoginActivity.this, RegisterOauth.class);
                            intent.putExtra("openid", openid);
                            intent.putExtra("username", userName);
                            intent.putExtra("type", type);
                            LoginActivity.this.startActivity(intent);
                            // Finishing here replaces the login screen with the registration
                            // screen.
                            LoginActivity.this.finish();
                        } else {
                            mShareAPI.getPlatformInfo(LoginActivity.this, share_media, userInfoAuthListener);
                        }

                    } else {//已经绑定了手机号 判断数据保存到本地
                        // Bound identity: the same store, notify, result 40 and finish sequence as
                        // the password login.
                        boolean isTrue = UserInfoUtils.setUserInfo(LoginActivity.this, "UserInfo", jo.getString("data"));
                        if (isTrue) {
                            //登陆成功发送更新请求
                            NotifyUpdateDataManager.getInstance().loginSuccess();
                            LoginActivity.this.setResult(40); //关闭之前的界面
                            hideSoftKeyboard();
                            LoginActivity.this.finish(); //关闭自身
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged; unlike loginUserInfo, no dialog is shown.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                //网络报错了
                ErrorMessage("请检查网络");
            }
        });
    }

    /***
     * 请求用户数据授权的接口
     */
    private UMAuthListener userInfoAuthListener = new UMAuthListener() {
        // Reads id, name and sex from the profile map under platform-specific keys (unionid,
        // nickname, sex for WEIXIN; openid, screen_name, gender for QQ); for SINA only type is
        // set, so the other extras stay empty strings.
        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            String openId = "";
            String userName = "";
            String sex = "";
            String type = "";
            switch (share_media.name()) {
                case "WEIXIN":
                    type = "weixin";
                    openId = map.get("unionid").toString();
                    userName = map.get("nickname").toString();
                    sex = map.get("sex").toString();
                    break;
                case "SINA":
                    type = "weibo";
                    break;
                case "QQ":
                    type = "qq";
                    userName = map.get("screen_name").toString();
                    openId = map.get("openid").toString();
                    sex = map.get("gender").toString();
                    break;
            }

            // Opens RegisterOauth with the collected fields and closes this screen so the new one
            // replaces it.
            Intent intent = new Intent(LoginActivity.this, RegisterOauth.class);
            intent.putExtra("openid", openId);
            intent.putExtra("username", userName);
            intent.putExtra("sex", sex);
            intent.putExtra("type", type);
            LoginActivity.this.startActivity(intent);
            LoginActivity.this.finish();
        }

        // Errors and cancellation of the profile request are ignored: no message, and the button
        // guard was already cleared by umAuthListener.
        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {

        }
    };


    /**
     * 响应回调监听
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the SDK so it can complete the authorisation flows that
        // doOauthVerify and getPlatformInfo started from this activity.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

}
