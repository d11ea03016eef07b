/*
 * Lets the user pick one of three sex options and saves the choice to the server. Each option row
 * swaps the three icons so only the chosen one is highlighted, and records the choice in
 * selectedIndex. Save builds a token from the stored user info and posts selectedIndex. On status
 * 1 the screen shows a success toast, sets RESULT_OK and closes; on any other outcome it shows a
 * failure toast and stays open.
 */
package com.selrevan.project.user;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SexModifyActivity extends MyAppCompatActivity {

    private ImageView manIcon; //男性图标
    private ImageView womenIcon; //女性图标
    private ImageView secrecyIcon; //保密图标
    private int selectedIndex; //1表示选择男性，2表示选择女性，3表示选择保密

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sex_modify);
        initChildViews();
        setClickEvent();
    }

    private void initChildViews()
    {
        manIcon = (ImageView)findViewById(R.id.activity_sex_modify_man_icon);
        womenIcon = (ImageView)findViewById(R.id.activity_sex_modify_women_icon);
        secrecyIcon = (ImageView)findViewById(R.id.activity_sex_modify_secrecy_icon);
        // Starts at 1 whatever the user's stored value is, so saving without tapping an option
        // sends 1.
        selectedIndex = 1;
    }

    /** -----------------------------------点击事件------------------------------------ **/
    private void setClickEvent()
    {
        // Closes without calling setResult, so the caller receives RESULT_CANCELED.
        findViewById(R.id.activity_sex_modify_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SexModifyActivity.this.finish();
            }
        });
        findViewById(R.id.activity_sex_modify_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModifySexInfo();
            }
        });
        findViewById(R.id.activity_sex_modify_man).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option handler sets all three icons, one image for the chosen option and
                // another for the other two, so exactly one stays highlighted after any sequence
                // of taps.
                manIcon.setImageResource(R.mipmap.mine_xingbie_03);
                womenIcon.setImageResource(R.mipmap.mine_xingbie_06);
                secrecyIcon.setImageResource(R.mipmap.mine_xingbie_06);
                selectedIndex = 1;
            }
        });
        findViewById(R.id.activity_sex_modify_women).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manIcon.setImageResource(R.mipmap.mine_xingbie_06);
                womenIcon.setImageResource(R.mipmap.mine_xingbie_03);
                secrecyIcon.setImageResource(R.mipmap.mine_xingbie_06);
                selectedIndex = 2;
            }
        });
        findViewById(R.id.activity_sex_modify_secrecy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manIcon.setImageResource(R.mipmap.mine_xingbie_06);
                womenIcon.setImageResource(R.mipmap.mine_xingbie_06);
                secrecyIcon.setImageResource(R.mipmap.mine_xingbie_03);
                selectedIndex = 3;
            }
        });
    }

    /** -----------------------------保存修改的性别信息------------------------------ **/
    private void saveModifySexInfo() {
        // If no user info is stored or its keys can't be read, the token is built from 0 and an
        // empty key.
        int userid = 0;
        String auth_key = "";
        JSONObject jsonObject = UserInfoUtils.getUserInfo(SexModifyActivity.this, "UserInfo");
        if (jsonObject != null)
        {
            try {
                userid = jsonObject.getInt("user_id");
                auth_key = jsonObject.getString("auth_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String token = UserInfoUtils.createUserToken(userid, auth_key);
        RequestParams params = new RequestParams();
        params.put("token", token);
        // Sends the chosen option as a string: "1", "2" or "3".
        params.put("sex", Integer.toString(selectedIndex));
        HttpClientHelper.post("https://api.service.example/user/update-sex", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Only status 1 counts as a successful save.
                    if (states == 1) {
                        Toast toast = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // RESULT_OK tells the starting activity that the new value was saved.
                        SexModifyActivity.this.setResult(RESULT_OK); //返回修改结果
                        SexModifyActivity.this.finish();
                    }
                    else
                    {
                        // A status other than 1 shows the failure toast and keeps the screen open,
                        // so the user can save again.
                        Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that can't be parsed as JSON is reported the same way as a rejected
                    // save.
                    Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed request shows the same failure toast; selectedIndex is kept, so tapping
                // save again resends the same choice.
                Toast toast = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

}
