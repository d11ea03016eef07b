/*
 * Edits the logged-in user's phone number or email. The mode is phone only when the "title" extra
 * equals "手机号设置", and any other title means email. saveInfo checks the input, builds a token from
 * the stored user_id and auth_key, and posts the value to the matching update endpoint. On success
 * it returns RESULT_OK and closes; a bad status, bad JSON or a network failure shows a toast and
 * keeps the screen open.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 手机号/邮箱修改：标题"手机号设置"改手机号，"邮箱设置"改邮箱
 */
public class PhoneNumberModifyActivity extends MyAppCompatActivity {

    private EditText contentText;
    /**
     * 是否为手机号（否则为邮箱）
     */
    private boolean isPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_number_modify);

        String title = getIntent().getStringExtra("title");
        // This is an exact string match, so a null or different title gives false and email mode.
        isPhone = "手机号设置".equals(title);
        ((TextView) findViewById(R.id.activity_phone_number_modify_title)).setText(title);

        contentText = (EditText) findViewById(R.id.activity_phone_number_modify_content);
        // This only picks the keyboard; the real check happens in saveInfo.
        contentText.setInputType(isPhone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        setClickEvent();
    }

    /**
     * 设置点击事件
     */
    private void setClickEvent() {
        findViewById(R.id.activity_phone_number_modify_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.activity_phone_number_modify_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });
    }

    /**
     * 保存手机号或邮箱
     */
    private void saveInfo() {
        String content = contentText.getText().toString().trim();
        // Phone must be one or more digits and nothing else, so "12345" passes while "123-45" and
        // an empty field fail; email only needs an "@", so "a@b" passes and an empty field fails.
        if (isPhone ? !content.matches("[0-9]+") : !content.contains("@")) {
            showAlertInfo(isPhone ? "请输入正确的手机号" : "请输入正确的邮箱");
            return;
        }

        // Used when there is no stored login; if a field is missing, whatever was read before the
        // JSONException is kept and the rest stay at these defaults, and the request is still
        // sent.
        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(PhoneNumberModifyActivity.this, "UserInfo");
        if (userInfo != null) {
            try {
                userid = userInfo.getInt("user_id");
                auth_key = userInfo.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String token = UserInfoUtils.createUserToken(userid, auth_key);

        RequestParams params = new RequestParams();
        params.put("token", token);
        // The parameter name and the endpoint below both follow the same isPhone mode.
        params.put(isPhone ? "phone" : "email", content);
        String url = isPhone ? "https://mapi.appserver.example/user/update-phone" : "https://mapi.appserver.example/user/update-email";
        HttpClientHelper.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        Toast t = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        // RESULT_OK is set only on this path; every failure path leaves the screen
                        // open and sets no result.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast t = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast t = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast t = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }

    /**
     * Shows the validation message in a dialog, and nothing is posted.
     */
    private void showAlertInfo(String title) {
        DialogMessage dialog = new DialogMessage(PhoneNumberModifyActivity.this, false) {

            @Override
            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {

            }
        };
        dialog.ErrorMessage(title);
    }
}
