/*
 * Lets the user edit their QQ number and post it to the server. Input must be non-empty and made
 * of digits only. If the server answers with status 1, the activity sets RESULT_OK and closes, so
 * the caller, which started it with code 1000, reloads the profile. Any other status, a parse
 * error or a network failure shows a failure toast and leaves the screen open.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * qq修改
 */
public class QQModifyActivity extends MyAppCompatActivity {

    private EditText qqText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qqmodify);

        qqText = (EditText) findViewById(R.id.activity_qqmodify_qq);
        // Phone input type brings up a numeric keypad, but it can still accept symbols such as +
        // or -, so isNumeric still checks the text.
        qqText.setInputType(InputType.TYPE_CLASS_PHONE);

        setClickEvent();
    }

    /**
     * 设置点击事件
     */
    private void setClickEvent() {
        findViewById(R.id.activity_qqmodify_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.activity_qqmodify_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveQQInfo();
            }
        });
    }

    /**
     * 保存qq
     */
    private void saveQQInfo() {
        // This check must come first because isNumeric accepts an empty string.
        if (qqText.getText().toString().trim().length() == 0) {
            showAlertInfo("请输入正确的QQ号");
            return;
        }

        // For example, "12345" passes, while "123 45" or "12a" fail and show the same prompt.
        if (!isNumeric(qqText.getText().toString().trim())) {
            showAlertInfo("请输入正确的QQ号");
            return;
        }

        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(QQModifyActivity.this, "UserInfo");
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
        // The trimmed text is posted, the same value that was checked.
        params.put("qq", qqText.getText().toString().trim());
        HttpClientHelper.post("https://mapi.appserver.example/user/update-qq", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {

                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        Toast t = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        // RESULT_OK is set only here, so a return by the back button gives the
                        // caller no reload.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast t = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparsable replies get the same failure toast as an error status, so the
                    // user always gets feedback.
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
     * 验证输入字符串是否只是数字
     */
    public boolean isNumeric(String str) {
        // The star allows zero digits, so the whole string must be made only of digits but may
        // also be empty.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Error dialog whose confirm button only closes it; cancel has no action.
     */
    private void showAlertInfo(String title) {
        DialogMessage dialog = new DialogMessage(QQModifyActivity.this, false) {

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
