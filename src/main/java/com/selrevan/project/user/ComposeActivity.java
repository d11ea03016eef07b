/*
 * Screen where the user writes text and posts it either as an answer to a question or as a new
 * question to another user. onCreate reads the title, itemid and targetid extras, shows the title,
 * and wires the back and send buttons. The send listener requires stored user info, opening the
 * login screen otherwise, and non-blank text. It saves that text in content before calling one of
 * the two send methods. Both build a token from the stored user id and auth key and post it; a
 * reply with status 1 sets RESULT_OK and finishes, and any other outcome shows an alert and keeps
 * the screen open.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ComposeActivity extends MyAppCompatActivity {

    /**
     * Filled from the launch intent's extras. title picks the mode, itemid is sent as question_id
     * when answering, and targetid is sent as user_id when asking.
     */
    private String title;
    private String itemid;
    /**
     * Text to send. The send listener sets it before calling either send method, and both methods
     * read it from here.
     */
    private String content;

    private EditText contentText;
    private String targetid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        itemid = intent.getStringExtra("itemid");
        targetid = intent.getStringExtra("targetid");

        findViewById(R.id.activity_compose_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // sendBtnListener is created by a field initializer, so it already exists when onCreate
        // runs.
        findViewById(R.id.activity_compose_send).setOnClickListener(this.sendBtnListener);

        TextView titleText = (TextView) findViewById(R.id.activity_compose_title);
        titleText.setText(title);

        contentText = (EditText) findViewById(R.id.activity_compose_content);
    }

    private View.OnClickListener sendBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject userInfo = UserInfoUtils.getUserInfo(ComposeActivity.this, "UserInfo");
            // Without stored user info, the login screen opens and nothing is sent; this screen
            // stays open underneath.
            if (userInfo == null) {
                Intent intent = new Intent(ComposeActivity.this, LoginActivity.class);
                startActivity(intent);
            } else {
                content = contentText.getText().toString();
                // Blank or whitespace-only input is rejected, but the untrimmed text is what gets
                // sent.
                if (content.trim().length() == 0) {
                    showAlertInfo("请输入内容!");
                } else {

                    // The title extra doubles as the mode switch. This exact heading sends an
                    // answer and any other title sends a question, so the intent must always
                    // supply a title.
                    if (title.equals("回答问题")) {
                        sendAnswerContent();
                    } else {
                        sendQuestionContent();
                    }
                }
            }
        }
    };

    private void sendAnswerContent() {
        // These defaults are used when user info is missing or its fields fail to parse. The
        // request still goes out with a token built from them.
        int userid = 0;
        String auth_key = "";

        JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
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
        params.put("question_id",itemid);
        params.put("content",content);

        final String uri = "https://mapi.app.example/live/answer";
        HttpClientHelper.post(uri, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jsonObj = new JSONObject(rdata);
                    // status arrives as a string. Only 1 counts as success; success reports
                    // RESULT_OK to the caller and closes the screen.
                    int status = Integer.parseInt(jsonObj.getString("status"));
                    if (status == 1) {
                        Toast toast = Toast.makeText(getApplicationContext(), "已回答!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showAlertInfo("回答失败!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertInfo("回答失败!");
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertInfo("回答失败!");
            }
        });
    }

    private void sendQuestionContent() {
        int userid = 0;
        String auth_key = "";

        JSONObject userInfo = UserInfoUtils.getUserInfo(this, "UserInfo");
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
        // The question is addressed to the targetid user, sent under the user_id key.
        params.put("user_id", targetid);
        params.put("content", content);

        final String uri = "https://mapi.app.example/live/question";
        HttpClientHelper.post(uri, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jsonObj = new JSONObject(rdata);
                    int status = Integer.parseInt(jsonObj.getString("status"));
                    if (status == 1) {
                        Toast toast = Toast.makeText(getApplicationContext(),"发布问题成功!",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showAlertInfo("发布问题失败!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertInfo("发布问题失败!");
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertInfo("发布问题失败!");
            }
        });
    }

    /**
     * The confirm button just dismisses the dialog; the screen and its typed text stay for another
     * attempt.
     */
    private void showAlertInfo(String message) {
        DialogMessage dialog = new DialogMessage(this, false) {
            @Override
            public void determineOnClick(android.app.AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(android.app.AlertDialog.Builder bd, AlertDialog di) {


            }
        };
        dialog.ErrorMessage(message);
    }
}
