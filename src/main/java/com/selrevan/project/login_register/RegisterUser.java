/*
 * Runs the final step of registering by phone: the phone and code from the earlier screen arrive
 * as Intent extras, and the user enters a name, a password and optionally a sex. Field listeners
 * swap icons and show or hide the clear and show-password buttons. The sex radio group keeps the
 * chosen value in sex and highlights only the chosen button's icon. Tapping register posts the
 * form to register/phone; a nonzero status opens RegisterSucceed, and when that returns under
 * request code 40 this screen also returns 40 and closes.
 */
package com.selrevan.project.login_register;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页面
 */

public class RegisterUser extends MyAppCompatActivity {

    /**
     * phone is sent with the registration; code is read from the Intent but is not part of the
     * request.
     */
    private String phone;//之前电话号码
    private String code;//之前验证码
    /**
     * Encoding used here: 0 means nothing chosen yet, 1 boy, 2 girl, 3 secret.
     */
    private int sex = 0;//性别

    private ImageButton butShowPaw;//显示密码
    private Button butClick;//立即注册
    private EditText etPaw;//密码
    private ImageView ivPaw;
    private EditText etUserName;//账号名字
    private ImageView ivUserName;
    private ImageButton butEmpty;
    private RadioGroup rgSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_user);
        // 赋值
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        code = intent.getStringExtra("code");
        // 展示属性
        loadView();
    }

    /**
     * Binds all views from the register_user layout and attaches their listeners, so it must run
     * after setContentView in onCreate.
     */
    private void loadView() {
        etUserName = (EditText) findViewById(R.id.registeruser_et_name);
        ivUserName = (ImageView) findViewById(R.id.registeruser_iv_name);
        butEmpty = (ImageButton) findViewById(R.id.registeruser_ib_name);
        butClick = (Button) findViewById(R.id.registeruser_but_click);
        ivPaw = (ImageView) findViewById(R.id.registeruser_iv_paw);
        etPaw = (EditText) findViewById(R.id.registeruser_et_paw);
        butShowPaw = (ImageButton) findViewById(R.id.registeruser_ib_paw);
        rgSex = (RadioGroup) findViewById(R.id.registeruser_rb_list);

        /**
         * 获取焦点时，改变名字图标变化
         */
        etUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // As on the oauth screen, the normal icon comes back only when focus leaves an
                // empty name field.
                if (hasFocus)
                    ivUserName.setImageResource(R.mipmap.login_name_h);
                else if (etUserName.getText().toString().isEmpty())
                    ivUserName.setImageResource(R.mipmap.login_name_n);
            }
        });

        /**
         * 清除名字
         */
        butEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUserName.setText("");
            }
        });
        /**
         * 输入名字后显示清除按钮
         */
        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear button is shown only while the name field has text.
                if (etUserName.getText().toString().isEmpty()) {
                    butEmpty.setVisibility(View.GONE);
                } else {
                    butEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /**
         * 获取焦点改变密码图标
         */
        etPaw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    ivPaw.setImageResource(R.mipmap.login_pw_h);
                else if (etPaw.getText().toString().isEmpty())
                    ivPaw.setImageResource(R.mipmap.login_pw_n);
            }
        });

        /**
         * 显示密码
         */
        butShowPaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between plain text and masked: any method other than
                // HideReturnsTransformationMethod, including the usual password mask, switches to
                // plain text, and the plain-text method switches back to the mask.
                if (etPaw.getTransformationMethod() != HideReturnsTransformationMethod.getInstance()) {
                    etPaw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    etPaw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        /**
         * 输入密码后开放显示密码按钮
         */
        etPaw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The show-password button is visible only while the password field has text.
                if (etPaw.getText().toString().isEmpty()) {
                    butShowPaw.setVisibility(View.GONE);
                } else {
                    butShowPaw.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /**
         * 点击注册
         */
        butClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUserInfo();
            }
        });

        /**
         * 选择性别
         */
        rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // While sex is still 0, meaning this is the first choice made, the sex row icon
                // switches to its highlighted image; later changes leave it as it is.
                if (sex == 0) {
                    ((ImageView)findViewById(R.id.registeruser_iv_sex)).setImageResource(R.mipmap.reginster_sex_icon_h);
                }
                // Maps the checked button to a sex value and highlights its icon, for example
                // choosing girl sets sex to 2 and passes reginster_girl_h to chooseRadioGroup.
                switch (checkedId) {
                    case R.id.registeruser_rb_boy:
                        sex = 1;
                        chooseRadioGroup(R.id.registeruser_rb_boy, R.mipmap.reginster_boy_h);
                        break;
                    case R.id.registeruser_rb_girl:
                        sex = 2;
                        chooseRadioGroup(R.id.registeruser_rb_girl, R.mipmap.reginster_girl_h);
                        break;
                    case R.id.registeruser_rb_secret:
                        sex = 3;
                        chooseRadioGroup(R.id.registeruser_rb_secret, R.mipmap.register_nosex_icon_h);
                        break;
                    // Any other id leaves sex and the icons unchanged.
                    default:
                        break;
                }
            }
        });

        ((ImageButton) findViewById(R.id.but_ret_register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 清除所有性别按钮图片 赋予一个图片
     *
     * @param id      授予图片的id
     * @param imageId 授予的图片资源
     */
    private void chooseRadioGroup(int id, int imageId) {
        ((RadioButton) findViewById(R.id.registeruser_rb_boy)).setCompoundDrawablesWithIntrinsicBounds(
                R.mipmap.reginster_boy_n, 0, 0, 0);
        ((RadioButton) findViewById(R.id.registeruser_rb_girl)).setCompoundDrawablesWithIntrinsicBounds(
                R.mipmap.reginster_girl_n, 0, 0, 0);
        ((RadioButton) findViewById(R.id.registeruser_rb_secret)).setCompoundDrawablesWithIntrinsicBounds(
                R.mipmap.register_nosex_icon_n, 0, 0, 0);

        ((RadioButton) findViewById(id)).setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
    }

    /**
     * 注册用户信息
     */
    private void registerUserInfo() {
        // Captured as a final local so the response callback can pass the name that was actually
        // submitted on to RegisterSucceed, even if the field changes meanwhile.
        final String nikename = etUserName.getText().toString();
        RequestParams params = new RequestParams();
        params.put("nickname", nikename);
        params.put("password", etPaw.getText().toString());
        params.put("phone", phone);
        // An unchosen sex is sent as 3, so the server only ever receives 1, 2 or 3.
        params.put("sex", sex==0?3:sex);

        // Logs the raw field, so an unchosen sex is logged as 0 even though 3 is sent.
        Log.d("DemoApp","nikename:"+nikename+"phone:"+phone+"sex:"+sex);
        HttpClientHelper.post("https://mapi.sample-media.example/register/phone", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                Log.d("DemoApp",rdata);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // A status of 0 means the server refused; its "data" text is shown and the
                    // user stays on this screen to correct the form.
                    if (states == 0) {
                        ErrorMessage(jo.getString("data"));
                    } else {
                        Intent intent = new Intent(RegisterUser.this, RegisterSucceed.class);
                        intent.putExtra("nikename", nikename);
                        // Request code 40 is matched in onActivityResult below, which is how
                        // completion comes back from the success screen.
                        startActivityForResult(intent,40);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be parsed is reported to the user as a failed
                    // registration rather than being ignored.
                    ErrorMessage("注册失败，请稍后重试");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ErrorMessage("请检查网络");
            }
        });

    }

    /**
     * Builds a DialogMessage whose confirm callback dismisses the alert and passes the text to its
     * LoginMessage.
     */
    private void ErrorMessage(String data) {
        DialogMessage dialog = new DialogMessage(RegisterUser.this) {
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
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // As in RegisterSucceed, only the request code is checked, so any return from the success
        // screen closes this one with result 40.
        if(requestCode == 40){
            setResult(40);
            finish();
        }
    }
}
