/*
 * Collects a title, price, start and end day, cover image and summary for a new "nei can" item,
 * then publishes it in two chained HTTP posts. The send button reads every field and checks them
 * in a fixed order, stopping at the first failure with an alert dialog. Only after all checks pass
 * is the chosen image compressed and uploaded. The upload's returned value is then added to the
 * form parameters and sent to the create endpoint, and the activity closes on success. The date
 * pickers write "yyyy-MM-dd" text into the two labels, and the image picker's result fills the
 * `paths` list, so both the pickers and the image choice must be used before sending.
 */
package com.selrevan.project.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.ImageCompress;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pickerview.TimePopupWindow;
import com.wq.photo.widget.PickConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form screen; its field values live in the views until send copies them into the string
 * fields below.
 */
public class CreateNewNeiCanActivity extends MyAppCompatActivity {

    private EditText titleText;
    private EditText priceText;
    private TextView startText;
    private TextView endText;
    private EditText contentText;
    private ImageView imgBtn;

    /**
     * Overwritten from the views on each send press, so their initial empty values are never
     * validated.
     */
    private String title = "";
    private String price = "";
    private String start_at = "";
    private String end_at = "";
    private String content = "";

    /**
     * Null until a picker result arrives; only the first entry is ever shown or uploaded.
     */
    private ArrayList<String> paths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_nei_can);
        initChildViews();
        setClickEvent();
    }

    /**
     * The date pickers are built here, before `setClickEvent` attaches the listeners that show
     * them, so this must run first in `onCreate`.
     */
    private void initChildViews() {
        titleText = (EditText) findViewById(R.id.activity_create_new_nei_can_title);
        priceText = (EditText) findViewById(R.id.activity_create_new_nei_can_price);
        // Shows a decimal number keypad. The price is still sent as the raw typed string and is never
        // parsed here.
        priceText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        startText = (TextView) findViewById(R.id.activity_create_new_nei_can_start_at);
        endText = (TextView) findViewById(R.id.activity_create_new_nei_can_end_at);
        imgBtn = (ImageView) findViewById(R.id.activity_create_new_nei_can_img);
        contentText = (EditText) findViewById(R.id.activity_create_new_nei_can_content);

        // Each picker writes its chosen day into its label via `getTime`, and send later parses
        // that same text back with the same pattern.
        pwStartTime = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        pwStartTime.setCyclic(true);
        pwStartTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                startText.setText(getTime(date));
            }
        });

        pwEndtTime = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        pwEndtTime.setCyclic(true);
        pwEndtTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                endText.setText(getTime(date));
            }
        });
    }

    private void setClickEvent() {

        ((ImageView) findViewById(R.id.activity_create_new_nei_can_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A tap on empty space in the layout closes the keyboard.
        findViewById(R.id.activity_create_new_nei_can_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInputKeyboard();
            }
        });

        findViewById(R.id.activity_create_new_nei_can_send).setOnClickListener(sendArticleListener);

        startText.setOnClickListener(startTextListener);
        endText.setOnClickListener(endBtnListener);
        imgBtn.setOnClickListener(setImgListener);
    }

    /**
     * All three editable fields are cleared because any of them may hold focus; a token from a
     * field without focus is simply not in use.
     */
    private void hideSoftInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(priceText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
    }

    /**
     * Each check runs only when all the earlier ones passed, so the user sees one message at a
     * time, in field order.
     */
    private View.OnClickListener sendArticleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            title = titleText.getText().toString();
            price = priceText.getText().toString();
            start_at = startText.getText().toString();
            end_at = endText.getText().toString();
            content = contentText.getText().toString();

            // Formatting now and parsing it back yields today's midnight in the default time zone,
            // matching how the picked days parse, so a start of today passes.
            long currentLongDate = getTimeStempFromStr(getTime(new Date()), "yyyy-MM-dd");
            if (title.trim().length() < 1) {
                showAlertInfo("请输入内参标题");
            } else if (price.trim().length() < 1) {
                showAlertInfo("请输入内参价格");
            } else if (start_at.trim().length() < 1) {
                showAlertInfo("请输入内参服务开始时间");
            } else if (getTimeStempFromStr(start_at.trim(), "yyyy-MM-dd") < currentLongDate) {
                showAlertInfo("内参服务开始时间不能小于当前时间");
            } else if (end_at.trim().length() < 1) {
                showAlertInfo("请输入内参服务结束时间");
            } else if (getTimeStempFromStr(end_at.trim(), "yyyy-MM-dd") < currentLongDate) {
                showAlertInfo("内参服务结束时间不能小于当前时间");
            } else if (getTimeStempFromStr(end_at.trim(), "yyyy-MM-dd") <= getTimeStempFromStr(start_at.trim(), "yyyy-MM-dd")) {
                showAlertInfo("内参服务结束时间不能小于或者等于内参服务开始时间");
            } else if (paths == null || paths.isEmpty()) {
                showAlertInfo("请选择内参封面图");
            } else if (content.trim().length() < 1) {
                showAlertInfo("请输入内参简介");
            } else {
                // If no stored user info exists, or a key is missing, the token is still built
                // from these defaults.
                int userid = 0;
                String auth_key = "";
                JSONObject tempInfoJosn = UserInfoUtils.getUserInfo(v.getContext(), "UserInfo");
                if (tempInfoJosn != null) {
                    try {
                        userid = tempInfoJosn.getInt("user_id");
                        auth_key = tempInfoJosn.getString("auth_key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String token = UserInfoUtils.createUserToken(userid, auth_key);
                final RequestParams params = new RequestParams();
                params.put("token", token);
                params.put("title", title);
                params.put("summary", content);
                params.put("price", price);
                params.put("start_at", start_at);
                params.put("end_at", end_at);

                // Publishing continues asynchronously in `uploadImg`; `params` is finished there,
                // not here.
                uploadImg(paths.get(0), params, token);
            }
        }
    };

    /**
     * Description ： 压缩上传图片
     * @param imgName
     */
    private void uploadImg(String imgName, final RequestParams params, final String token) {
        // Compresses the picked image to a temporary file, uploads it, and on a status of 1 passes
        // control to `sendNewNeiCan`; any other outcome shows an upload error.
        final RequestParams imgParams = new RequestParams();
        final File file = ImageCompress.setCompressImage(imgName);

        try {
            imgParams.put("filedata", file);
            imgParams.put("token", token);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        HttpClientHelper.post("https://api.example/upload/img", imgParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The compressed copy is deleted on both success and failure, so each send makes
                // and removes its own file.
                file.delete();// 删除压缩文件
                String rdata = new String(bytes);
                Log.d("财视界", rdata);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (jo.getInt("status") == 1) {
                        // The server's "data" string becomes the cover reference of the item,
                        // which is why the image must upload before the create call.
                        params.put("reference_img", jo.getString("data"));
                        sendNewNeiCan(params);
                    } else {
                        showAlertInfo("上传错误!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertInfo("上传错误!");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                file.delete();// 删除压缩文件
                String rdata = bytes != null ? new String(bytes) : "";
                Log.d("财视界", rdata);
                showAlertInfo("上传错误!");
            }
        });
    }

    /**
     * Posts the completed form; only a JSON reply with status 1 closes the screen, while a bad
     * status, unparsable body or network failure shows a publish error and keeps the form.
     */
    private void sendNewNeiCan(RequestParams params) {
        HttpClientHelper.post("https://api.example/reference/create", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    if (jo.getInt("status") == 1) {
                        finish();
                    } else {
                        showAlertInfo("发布失败!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertInfo("发布失败!");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                String rdata = bytes != null ? new String(bytes) : "";
                Log.d("财视界", rdata);
                showAlertInfo("发布失败!");
            }
        });
    }

    /**
     * Both pickers open on the current day, not on any value already chosen.
     */
    private View.OnClickListener startTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 隐藏软键盘
            hideSoftInputKeyboard();
            // 弹出PopupWindow
            pwStartTime.showAtLocation(startText, Gravity.BOTTOM, 0, 0, new Date());
        }
    };
    private View.OnClickListener endBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 隐藏软键盘
            hideSoftInputKeyboard();
            // 弹出PopupWindow
            pwEndtTime.showAtLocation(endText, Gravity.BOTTOM, 0, 0, new Date());
        }
    };
    /**
     * The picker is set to pick a single image with no camera or crop; its result is read in
     * `onActivityResult`.
     */
    private View.OnClickListener setImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PickConfig.Builder(CreateNewNeiCanActivity.this)
                    .isneedcrop(false)
                    .actionBarcolor(Color.parseColor("#f76408"))
                    .statusBarcolor(Color.parseColor("#f76408"))
                    .isneedcamera(false)
                    .isSqureCrop(false)
                    .maxPickSize(0)
                    .spanCount(4)
                    .pickMode(PickConfig.MODE_SINGLE_PICK)
                    .build();
        }
    };

    TimePopupWindow pwStartTime;
    TimePopupWindow pwEndtTime;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10607: image picker request code
        if (requestCode == 10607 && resultCode == RESULT_OK) {
            // Replaces any earlier choice, so a later pick becomes the uploaded cover.
            paths = data.getStringArrayListExtra("data");

            // The preview is a compressed bitmap, separate from the compressed file made at upload
            // time.
            if (paths != null && paths.size() > 0) {
                imgBtn.setImageBitmap(ImageCompress.getimage(paths.get(0))); // 展示的压缩图片
            }
        }
    }

    /**
     * Formats with the default time zone, giving the same "yyyy-MM-dd" text that
     * `getTimeStempFromStr` parses back.
     */
    public static String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Returns milliseconds since the epoch for the parsed date, or 0 when the text doesn't match
     * the pattern.
     */
    public static long getTimeStempFromStr(String strDate, String strTimeRule) {
        long timestamp = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat(strTimeRule);
            Date date = format.parse(strDate);
            timestamp = date.getTime();
        } catch (ParseException e) {
        }
        return timestamp;
    }

    /**
     * Shows a dialog whose confirm button dismisses it and whose cancel button does nothing.
     */
    private void showAlertInfo(String title) {
        // 弹出校验提示
        DialogMessage dialog = new DialogMessage(CreateNewNeiCanActivity.this, false) {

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
