/*
 * Edits the user's introduction text: it shows a live character count, stops input past 500
 * characters, and posts the trimmed text to the server. onCreate reads the "summary" intent extra,
 * looks up the views, attaches the listeners and only then sets the initial text. That order lets
 * the text watcher fire once and show the starting length in the counter. Saving follows the same
 * path as the other profile editors: reject blank input, build a token from the stored user info,
 * post asynchronously, and on status 1 set RESULT_OK and finish.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class SummaryModifyActivity extends MyAppCompatActivity
{
    private EditText contentText;
    private TextView countText;
    /**
     * Set in beforeTextChanged and read in afterTextChanged to decide whether the 500-character
     * limit was passed.
     */
    private CharSequence temp;//监听前的文本
    /**
     * Cursor bounds captured in afterTextChanged, used to trim the excess character and then put
     * the cursor back.
     */
    private int selectionStart;
    private int selectionEnd;
    private String summary;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_modify);
        summary = getIntent().getStringExtra("summary");
        initChildViews();
        setClickEvent();
        // Called after setClickEvent so the watcher's onTextChanged runs and the counter matches
        // the prefilled text.
        contentText.setText(summary);
    }

    /**
     * initialize all views in activity
     */
    private void initChildViews()
    {
        contentText = (EditText)findViewById(R.id.activity_summary_modify_content);
        countText = (TextView)findViewById(R.id.activity_summary_modify_count);
    }

    /**
     * bundle click event to views
     */
    private void setClickEvent()
    {
        findViewById(R.id.activity_summary_modify_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        findViewById(R.id.activity_summary_modify_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveSummaryInfo();
            }
        });

        contentText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String content = contentText.getText().toString();
                // Counts the full current text, whitespace included, even though the saved value
                // is trimmed.
                countText.setText(Integer.toString(content.length()));
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                //获取光标的位置
                selectionStart = contentText.getSelectionStart();
                selectionEnd = contentText.getSelectionEnd();
                // On overflow, deletes from one character before the cursor to the selection end,
                // which drops the character just typed. For example, with the cursor at 501 it
                // removes index 500. The cursor position is saved first because setText resets it,
                // and setText fires this watcher again.
                if (temp.length() > 500)
                {
                    showAlertInfo("你输入的字数已经超过了限制！");
                    s.delete(selectionStart-1, selectionEnd);
                    int tempSelection = selectionStart;
                    contentText.setText(s);
                    contentText.setSelection(tempSelection);
                }
            }
        });
    }

    /**
     * save user's summary information
     */
    private void saveSummaryInfo()
    {
        // Text that is empty or only whitespace is rejected before any request is built.
        if(contentText.getText().toString().trim().length() == 0)
        {
            showAlertInfo("请输入您的简介");
        }
        else
        {
            //获取用户信息
            int userid = 0;
            String auth_key = "";
            // If no stored user info exists or a key is missing, the defaults are kept and the
            // request is still sent with a token built from them.
            JSONObject jsonObject = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (jsonObject != null) {
                try {
                    userid = jsonObject.getInt("user_id");
                    auth_key = jsonObject.getString("auth_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String token = UserInfoUtils.createUserToken(userid, auth_key);

            //组装请求参数
            RequestParams params = new RequestParams();
            params.put("token", token);
            // The trimmed text is sent, so leading and trailing whitespace counted by the counter
            // is not saved.
            params.put("introduction", contentText.getText().toString().trim());

            //使用HttpClientHelper辅助类提交修改
            HttpClientHelper.post("https://api.app.example/user/update-introduction", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String rdata = new String(responseBody);
                    try {
                        // Only a "status" string that parses to 1 counts as success.
                        int isSucceed = Integer.parseInt(new JSONObject(rdata).getString("status"));
                        if(isSucceed == 1)
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // The result is set before finish so that it reaches the activity that
                            // started this one.
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     * show alert information by alert dialog
     * @param title alert content
     */
    private void showAlertInfo(String title)
    {
        // The confirm button just dismisses the dialog and the cancel handler is empty, so the
        // alert only informs the user.
        DialogMessage dialogMessage = new DialogMessage(this, false)
        {
            @Override
            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {

            }
        };
        dialogMessage.ErrorMessage(title);
    }

}
