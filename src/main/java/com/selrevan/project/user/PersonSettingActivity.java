/*
 * Shows the signed-in user's profile and sends each edit to the server. It builds a token from the
 * stored user id and auth key before every request and fetches the profile into infoMap, which
 * both the labels and the summary editor read. Most rows open a child editor with request code
 * 1000, and a successful result reloads the whole profile. The head image row uses code 1001 to
 * choose camera or gallery; the chosen file is compressed, uploaded, and its returned name is then
 * saved as the head image. Birthday is picked in a popup and posted as epoch seconds, followed by
 * a reload.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.ImageCompress;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pickerview.TimePopupWindow;
import com.wq.photo.widget.PickConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class PersonSettingActivity extends MyAppCompatActivity {

    private ImageView headImageView;
    private TextView nicknameText;
    private TextView sexText;
    private TextView birthdayText;
    private TextView phoneNumberText;
    private TextView qqText;
    private TextView emailText;
    private TextView cityText;
    private TextView yearText;
    private TextView skillText;
    private TextView summaryText;

    /**
     * Last profile object received from the server, or null until the first load succeeds; the
     * summary row reads it to prefill its editor.
     */
    private JSONObject infoMap;
    /**
     * Display settings shared by every head image load, built once in initChildViews.
     */
    private DisplayImageOptions options;
    /**
     * Path list from the most recent 10607 result; only its first entry is uploaded.
     */
    private ArrayList<String> paths;

    /**
     * Year-month-day picker whose selection is posted straight to the server as the new birthday.
     */
    TimePopupWindow pwBirthdayTime;

    /**
     * The views and the popup must exist before listeners and the first load touch them, so setup
     * runs before the profile request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_person_setting);

        initChildViews();
        setClickEvent();

        loadPersonInfo();
    }

    /**
     * 初始化控件
     */
    private void initChildViews() {
        headImageView = (ImageView) findViewById(R.id.activity_person_setting_head_img);
        nicknameText = (TextView) findViewById(R.id.activity_person_setting_nickname);
        sexText = (TextView) findViewById(R.id.activity_person_setting_sex);
        birthdayText = (TextView) findViewById(R.id.activity_person_setting_birthday);
        phoneNumberText = (TextView) findViewById(R.id.activity_person_setting_phone_number);
        qqText = (TextView) findViewById(R.id.activity_person_setting_qq_number);
        emailText = (TextView) findViewById(R.id.activity_person_setting_email);
        cityText = (TextView) findViewById(R.id.activity_person_setting_city);
        yearText = (TextView) findViewById(R.id.activity_person_setting_year);
        skillText = (TextView) findViewById(R.id.activity_person_setting_skill);
        summaryText = (TextView) findViewById(R.id.activity_person_setting_summary);

        // Shows the stub image while loading or on failure, and caches in memory and on disc so
        // that reloads after each edit don't fetch the same image again.
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(5)).build();//构建完成

        pwBirthdayTime = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        // Cyclic wheels let the user scroll past the end of a range and wrap back to its start.
        pwBirthdayTime.setCyclic(true);
        pwBirthdayTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {

                // The selection is saved immediately and there is no confirm step; a successful
                // save triggers a profile reload.
                saveModifyBirthdayInfo(date);

            }
        });
    }

    /**
     * 设置点击事件
     */
    private void setClickEvent() {
        findViewById(R.id.activity_person_setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        findViewById(R.id.activity_person_setting_modify_head_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, HeadImgModifyActivity.class);
                // Code 1001 is handled in onActivityResult, where the returned "type" extra
                // chooses camera or gallery.
                startActivityForResult(intent, 1001);

            }
        });

        findViewById(R.id.activity_person_setting_modify_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, SexModifyActivity.class);
                // Code 1000 is shared by all plain editors, and a RESULT_OK for it only means the
                // profile should be fetched again.
                startActivityForResult(intent, 1000);
            }
        });

        findViewById(R.id.activity_person_setting_modify_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens at the bottom of the screen with today preselected, not the
                // stored birthday.
                pwBirthdayTime.showAtLocation(findViewById(R.id.activity_person_setting_modify_birthday), Gravity.BOTTOM, 0, 0, new Date());

            }
        });

        findViewById(R.id.activity_person_setting_modify_phone_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, PhoneNumberModifyActivity.class);
                // The phone and email rows open the same editor and differ only in this title
                // extra.
                intent.putExtra("title", "手机号设置");
                startActivityForResult(intent, 1000);
            }
        });

        findViewById(R.id.activity_person_setting_modify_qq_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, QQModifyActivity.class);
                startActivityForResult(intent, 1000);
            }
        });

        findViewById(R.id.activity_person_setting_modify_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, PhoneNumberModifyActivity.class);
                intent.putExtra("title", "邮箱设置");
                startActivityForResult(intent, 1000);

            }
        });

        findViewById(R.id.activity_person_setting_modify_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, CityModifyActivity.class);
                startActivityForResult(intent, 1000);

            }
        });

        findViewById(R.id.activity_person_setting_modify_year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, InvestmentYearActivity.class);
                startActivityForResult(intent, 1000);

            }
        });

        findViewById(R.id.activity_person_setting_modify_skill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PersonSettingActivity.this, SkillModifyActivity.class);
                startActivityForResult(intent, 1000);

            }
        });

        findViewById(R.id.activity_person_setting_modify_summary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If infoMap has no "introduction" key, get throws, the catch runs and summary
                // stays null when it is passed on.
                String summary = null;
                try {
                    if (infoMap != null && infoMap.get("introduction") != null) {
                        summary = infoMap.getString("introduction");
                    } else {
                        summary = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(PersonSettingActivity.this, SummaryModifyActivity.class);
                intent.putExtra("summary", summary);
                startActivityForResult(intent, 1000);

            }
        });
    }

    /**
     * 加载个人信息
     */
    private void loadPersonInfo() {
        // If there is no stored user info or it can't be parsed, the token is built from 0 and an
        // empty key.
        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(PersonSettingActivity.this, "UserInfo");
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

        // The response is parsed as JSON, and only a "status" whose text parses to 1 leads to
        // binding its "data" object.
        HttpClientHelper.get("https://mapi.appserver.example/user/my-info", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        JSONObject data = jo.getJSONObject("data");
                        bangdingPersonInfoData(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // A failed request leaves the labels and infoMap as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    /**
     * 显示个人信息
     */
    private void bangdingPersonInfoData(JSONObject data) {
        // A null object is ignored; otherwise it replaces infoMap before any label is set, so a
        // JSONException partway through leaves the earlier labels updated.
        if (data != null) {

            infoMap = data;

            try {
                // The stored head_img value is appended to a fixed image host prefix to make the
                // full URL.
                ImageLoader.getInstance().displayImage("https://img.imgserver.example/" + infoMap.getString("head_img"), headImageView, options);
                nicknameText.setText(infoMap.getString("nickname"));
                // Sex code 1 shows male, 2 shows female, and any other value shows the text for
                // undisclosed.
                if (infoMap.getInt("sex") == 1) {
                    sexText.setText("男");
                } else if (infoMap.getInt("sex") == 2) {
                    sexText.setText("女");
                } else {
                    sexText.setText("保密");
                }
                String birthday = infoMap.getString("birthday");
                // Birthday is shown only when it is neither JSON null nor empty; it is stored as
                // epoch seconds, so "86400" becomes 86400000 ms, which is 1970-01-02 in UTC but
                // may differ in the device time zone.
                if (infoMap.get("birthday") != JSONObject.NULL && !birthday.isEmpty()) {
                    birthdayText.setText(getDateWithFormat(birthday, "yyyy-MM-dd"));
                }
                if (infoMap.get("phone") != JSONObject.NULL) {
                    phoneNumberText.setText(infoMap.getString("phone"));
                }
                if (infoMap.get("qq") != JSONObject.NULL) {
                    qqText.setText(infoMap.getString("qq"));
                }
                if (infoMap.get("email") != JSONObject.NULL) {
                    emailText.setText(infoMap.getString("email"));
                }
                // A JSON null address leaves the label untouched, an empty string shows the text
                // for none, and any other value is parsed as JSON.
                String address = infoMap.get("address") == JSONObject.NULL ? null : infoMap.getString("address");
                if (address != null) {
                    if (address.isEmpty()) {
                        cityText.setText("暂无");
                    } else {
                        Map<String, Object> addressMap = HttpUtils.getMapDataForJson(infoMap.get("address").toString());
                        // For example, an address of {"province":"A","city":"B"} shows as "A-B".
                        cityText.setText(addressMap.get("province").toString() + "-" + addressMap.get("city").toString());
                    }
                }
                if (infoMap.get("investment_year") != JSONObject.NULL) {
                    // The value is shown with the year character after it, so 5 reads as 5年.
                    yearText.setText(infoMap.getString("investment_year") + "年");
                }
                if (infoMap.get("field") != JSONObject.NULL) {
                    skillText.setText(infoMap.getString("field"));
                }
                if (infoMap.get("introduction") != JSONObject.NULL) {
                    summaryText.setText(infoMap.getString("introduction"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Turns a seconds string into milliseconds for SimpleDateFormat in the device's default time
     * zone; text that is not a number throws NumberFormatException.
     */
    private String getDateWithFormat(String dateString, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(Long.parseLong(dateString) * 1000);
    }

    /**
     * Formats a Date as year-month-day with the default locale and time zone.
     */
    public static String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /*获取活动返回结果*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1000 only needs a reload, because the child editor has already saved the change on
        // the server.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            loadPersonInfo();
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            // The head image chooser returns "0" for camera and "1" for local album in its "type"
            // extra.
            if (data.getStringExtra("type").equals("0")) {
                //拍照
                currentfile = getTempFile();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to the given file URI instead of returning a
                // thumbnail.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentfile));
                cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                PersonSettingActivity.this.startActivityForResult(cameraIntent, 1002);
            } else if (data.getStringExtra("type").equals("1")) {
                //本地相册
                //获取图片，可传入参数控制界面颜色，是否裁剪，是否拍照等
                new PickConfig.Builder(PersonSettingActivity.this)
                        .isneedcrop(false)
                        .actionBarcolor(Color.parseColor("#f76408"))
                        .statusBarcolor(Color.parseColor("#00000000"))
                        .isneedcamera(false)
                        .isSqureCrop(false)
                        .maxPickSize(1)
                        .spanCount(4)
                        .pickMode(PickConfig.MODE_MULTIP_PICK) //支持 选择一张或多张
                        .build();
            }
        } else if (requestCode == 10607) {
            if (resultCode == RESULT_OK) {
                // Uploads only the first path, matching the one-image limit set by maxPickSize(1).
                paths = data.getStringArrayListExtra("data");
                if (paths != null && paths.size() > 0) {
                    uploadImg(paths.get(0));
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                // A photo is uploaded only if the file exists and holds more than 10 bytes, so a
                // cancelled or empty capture is skipped.
                if (currentfile != null && currentfile.exists()) {
                    if (currentfile.length() > 10) {
                        uploadImg(currentfile.getPath());
                    }
                }
            }
        }
    }

    /**
     * Camera output file, set just before the capture starts and read when code 1002 returns.
     */
    private File currentfile;

    /**
     * 生成拍照图片文件
     */
    public File getTempFile() {
        // The name is "IMG_" plus a 14-digit timestamp down to the second, plus ".jpg", so two
        // photos taken within the same second get the same name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        String photoName = format.format(date);

        // Photos are saved in the shared public DCIM directory, not in app-private storage.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        return new File(path, "IMG_" + photoName + ".jpg");
    }

    /**
     * 上传图片
     */
    private void uploadImg(String imgName) {

        // Runs in two steps: the compressed file is uploaded here, and on status 1 the name in
        // "data" is passed to modifyHeadImg, which saves it as the head image.
        RequestParams uploadParams = new RequestParams();

        // Declared final so both callbacks can delete the compressed copy after the request.
        final File file = ImageCompress.setCompressImage(imgName);

        JSONObject userInfo = UserInfoUtils.getUserInfo(PersonSettingActivity.this, "UserInfo");
        // Without stored user info, neither token nor file is added, yet the post is still sent.
        if (userInfo != null) {
            try {
                uploadParams.put("token", UserInfoUtils.createUserToken(userInfo.getInt("user_id"), userInfo.getString("auth_key")));
                uploadParams.put("filedata", file);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        HttpClientHelper.post("https://mapi.appserver.example/upload/img", uploadParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The compressed copy is deleted in both success and failure, before the body is
                // parsed.
                file.delete();

                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Here status is read as an int, while the other handlers parse it from a
                    // string.
                    if (jo.getInt("status") == 1) {
                        modifyHeadImg(jo.getString("data"));
                    } else {
                        showAlertInfo("上传错误!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                file.delete();

            }
        });

    }

    /**
     * 修改头像
     */
    private void modifyHeadImg(String imgName) {
        // Saves an uploaded image name as the user's head image and reloads the profile on status
        // 1, so the new image appears.
        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(PersonSettingActivity.this, "UserInfo");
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
        params.put("headimg", imgName);
        HttpClientHelper.post("https://mapi.appserver.example/user/update-headimg", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {

                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        Toast t = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        // The reload fetches head_img again, so the image view updates without any
                        // local state change.
                        loadPersonInfo();
                    } else {
                        Toast t = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 保存生日
     */
    private void saveModifyBirthdayInfo(Date tmpDate) {
        // The server takes epoch seconds, so milliseconds are divided by 1000; 86400000 ms becomes
        // 86400.
        long time = tmpDate.getTime() / 1000;

        int userid = 0;
        String auth_key = "";
        JSONObject userInfo = UserInfoUtils.getUserInfo(PersonSettingActivity.this, "UserInfo");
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
        params.put("birthday", Long.toString(time));
        HttpClientHelper.post("https://mapi.appserver.example/user/update-birthday", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {

                    JSONObject jo = new JSONObject(rdata);
                    if (Integer.parseInt(jo.getString("status")) == 1) {
                        Toast t = Toast.makeText(getApplicationContext(), "修改成功!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        // A full reload rebinds every label, including the birthday that was just
                        // saved.
                        loadPersonInfo();
                    } else {
                        Toast t = Toast.makeText(getApplicationContext(), "修改失败!", Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Shows an error dialog whose confirm button closes it; the cancel button does nothing.
     */
    private void showAlertInfo(String title) {
        DialogMessage dialog = new DialogMessage(PersonSettingActivity.this, false) {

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
