/*
 * Screen for writing and publishing an article with a title, a public or private permission, a
 * type picked from a list the server returns, a label, text content and up to four images.
 * onCreate binds the views, resets the form defaults, starts the asynchronous type request and,
 * when the intent carries a "map" extra, fills the form from that draft. The send handler
 * validates the form and builds a token from the stored user info. It then either posts the
 * article at once or first uploads every picked image, appending one img tag per upload to the
 * content and posting only after the last upload succeeds. The handlers share state through pms,
 * typeText, lastSelectedTV, paths and uploadImgResult.
 */
package com.selrevan.project.user;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.ImageCompress;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.ParcelableMap;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.wq.photo.widget.PickConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 发表新文章界面
 */
public class CreateNewActivity extends MyAppCompatActivity {

    private EditText titleText;
    private View publicBtn, privateBtn, typeBtn;
    private ImageView publicIcon, privateIcon, typeIcon, imgBtn;
    private TextView privateText, publicText, typeText;
    private EditText labelText;
    private LinearLayout typeView;
    private EditText contentText;
    private ImageView img1, img2, img3, img4;
    /**
     * Type entries from the server, each holding a "name". A type button's view id equals its
     * index in this list, which is how the click handler finds its entry.
     */
    private List<Map<String, Object>> typeList;

    private boolean isShowTypeView; // 判断是否展开类型
    private TextView lastSelectedTV;// 记录上次选中的类型

    /**
     * Local paths of the picked images, filled in onActivityResult. It stays null until a
     * selection arrives, and while it is null the article must have text content.
     */
    private ArrayList<String> paths;
    /**
     * Cleared at the start of each send. Its size is compared with paths.size() to tell when every
     * upload has returned.
     */
    private ArrayList<String> uploadImgResult; // 上传到服务的img地址数组
    /**
     * Form values read when send is pressed. pms is "0" for public and "1" for private, as set by
     * the two permission buttons.
     */
    private String title, type, label, content, pms;
    /**
     * Non-null only when editing a draft. Its "article_id" is then added to the save request.
     */
    Map<String, Object> draftsMap; // 从草稿列表过来的参数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initChildViews, because every findViewById there depends
        // on it.
        setContentView(R.layout.activity_create_new);

        // init
        initChildViews();
        // Must run after initChildViews: setClickEvent attaches listeners to the view fields, and
        // a null field there would throw.
        initData();
        setClickEvent();

        // 获取类型列表
        loadBlogArticleType();

        // 判断是否正常游览还是编辑游览
        ParcelableMap myMap = (ParcelableMap) getIntent().getParcelableExtra(
                "map");
        // The draft fills typeText synchronously here. The type request's response arrives only
        // after onCreate returns, so setTypeView sees a non-empty typeText and keeps the draft's
        // type.
        if (myMap != null) {
            this.draftsMap = myMap.map;
            setChildViewsData();
        }

    }

    // 加载数据
    private void setChildViewsData() {
        if (draftsMap != null) {
            // The draft map must contain "title", "permissions", "type" and "label"; each value is
            // read with toString().
            this.titleText.setText(draftsMap.get("title").toString());
            // Mirrors the permission button handlers: "0" highlights public, and anything else
            // highlights private and sets pms to "1".
            if("0".equals(draftsMap.get("permissions").toString())){
                publicIcon.setImageResource(R.mipmap.article_icon_h);
                publicText.setTextColor(getResources()
                        .getColor(R.color.font_444444));
                privateIcon.setImageResource(R.mipmap.article_icon_n);
                privateText.setTextColor(getResources()
                        .getColor(R.color.font_c0c0c2));
                pms = "0";
            }else{
                publicIcon.setImageResource(R.mipmap.article_icon_n);
                publicText.setTextColor(getResources()
                        .getColor(R.color.font_c0c0c2));
                privateIcon.setImageResource(R.mipmap.article_icon_h);
                privateText.setTextColor(getResources()
                        .getColor(R.color.font_444444));
                pms = "1";
            }
            // Type codes "1", "2" and "3" map to fixed display names. Any other code leaves
            // typeText empty, so setTypeView later fills in the first loaded type's name.
            if("1".equals(draftsMap.get("type").toString()))
                this.typeText.setText("\u65e9\u665a\u8bc4");
            else if("2".equals(draftsMap.get("type").toString()))
                this.typeText.setText("\u6293\u725b\u80a1");
            else if("3".equals(draftsMap.get("type").toString()))
                this.typeText.setText("\u6652\u6218\u7ee9");
            // An empty label is skipped, so the field keeps its hint.
            if(draftsMap.get("label").toString().length() > 0)
                this.labelText.setText(draftsMap.get("label").toString());
        }
    }

    // 加载类型
    private void loadBlogArticleType(){
        // GET with no parameters. The type buttons are built only inside the success callback.
        HttpClientHelper.get("https://mapi.blog.example/article/types", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Status is read as a string and parsed. Only status 1 stores the list and
                    // builds the buttons; any other value leaves typeList null and typeView empty.
                    int status = Integer.parseInt(jo.getString("status"));
                    if (status == 1) {
                        typeList = HttpUtils.getDataForJson(jo.getString("data"));
                        setTypeView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so typeView stays empty and typeText keeps only what a draft
            // set.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    // 设置类型
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setTypeView(){
        if(typeList != null){
            // 类型控件
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Middle items get margins (20,10,20,0). The first item uses a top margin of 20 and
            // the last a bottom margin of 20. With three types: item 0 (20,20,20,0), item 1
            // (20,10,20,0), item 2 (20,10,20,20). With a single type only the first branch runs,
            // so it gets no bottom margin.
            layoutParams.setMargins(20, 10, 20, 0);

            for(int i = 0; i < typeList.size(); ++i){
                Map<String, Object> map = typeList.get(i);
                TextView textView = new TextView(CreateNewActivity.this);
                textView.setText(map.get("name").toString());
                textView.setTextColor(getResources().getColor(R.color.font_666666));
                textView.setTextSize(15.0F);
                textView.setBackgroundResource(R.drawable.corner_border_article_type_bg_n);
                textView.setGravity(Gravity.CENTER);
                textView.setHeight(70);
                // The id is the list index that selectTypeListener passes to typeList.get.
                textView.setId(i);
                textView.setOnClickListener(selectTypeListener);

                // The first entry is preselected and its name written into typeText, unless a draft
                // has already set the type.
                if(i == 0){ // 第一个直接设置选中
                    // Item 0 starts highlighted and becomes lastSelectedTV. That is why
                    // selectTypeListener can dereference lastSelectedTV without a null check.
                    textView.setBackgroundResource(R.drawable.corner_border_article_type_bg_h);
                    if(typeText.length() < 1)
                        typeText.setText(map.get("name").toString());
                    lastSelectedTV = textView;

                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(20, 20, 20, 0);
                    textView.setLayoutParams(layoutParams1);

                    typeView.addView(textView);
                }else if(i == typeList.size() - 1){
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(20, 10, 20, 20);
                    textView.setLayoutParams(layoutParams1);

                    typeView.addView(textView);
                }
                else{
                    textView.setLayoutParams(layoutParams);
                    typeView.addView(textView);
                }
            }
        }
    }

    /**
     * Looks up every form view. It needs setContentView to have run first.
     */
    private void initChildViews() {
        this.titleText = (EditText) findViewById(R.id.activity_create_new_title);
        this.publicBtn = findViewById(R.id.activity_create_new_public);
        this.publicIcon = (ImageView) findViewById(R.id.activity_create_new_public_icon);
        this.publicText = (TextView) findViewById(R.id.activity_create_new_public_text);
        this.privateBtn = findViewById(R.id.activity_create_new_private);
        this.privateIcon = (ImageView) findViewById(R.id.activity_create_new_private_icon);
        this.privateText = (TextView) findViewById(R.id.activity_create_new_private_text);
        this.typeBtn = findViewById(R.id.activity_create_new_typebtn);
        this.typeText = (TextView) findViewById(R.id.activity_create_new_type_text);
        this.typeIcon = (ImageView) findViewById(R.id.activity_create_new_type_icon);
        this.labelText = (EditText) findViewById(R.id.activity_create_new_labeltext);
        this.imgBtn = (ImageView) findViewById(R.id.activity_create_new_imgBtn);
        this.img1 = (ImageView) findViewById(R.id.activity_create_new_img1);
        this.img2 = (ImageView) findViewById(R.id.activity_create_new_img2);
        this.img3 = (ImageView) findViewById(R.id.activity_create_new_img3);
        this.img4 = (ImageView) findViewById(R.id.activity_create_new_img4);
        this.contentText = (EditText) findViewById(R.id.activity_create_new_content);
        this.typeView = (LinearLayout) findViewById(R.id.activity_create_new_typeview);
    }

    /**
     * Resets the form state. paths is left null, and pms starts as "0" (public) until a button or
     * draft changes it.
     */
    private void initData() {
        this.uploadImgResult = new ArrayList<>();
        this.isShowTypeView = false;
        this.title = "";
        this.pms = "0";
        this.type = "";
        this.label = "";
        this.content = "";
    }

    private void setClickEvent() {
        ((ImageView) findViewById(R.id.activity_create_new_back)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 点击任意区域关闭键盘
        findViewById(R.id.activity_create_new_rootview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInputKeyboard();
            }
        });

        // The send listener does validation, image upload and the save request.
        findViewById(R.id.activity_create_new_send).setOnClickListener(sendArticleListener);

        this.publicBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                publicIcon.setImageResource(R.mipmap.article_icon_h);
                publicText
                        .setTextColor(getResources()
                                .getColor(R.color.font_444444));
                privateIcon.setImageResource(R.mipmap.article_icon_n);
                privateText.setTextColor(getResources()
                        .getColor(R.color.font_c0c0c2));
                // Public permission; the save request sends this as "permissions".
                pms = "0";
                hideSoftInputKeyboard();
            }
        });

        this.privateBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                publicIcon.setImageResource(R.mipmap.article_icon_n);
                publicText
                        .setTextColor(getResources()
                                .getColor(R.color.font_c0c0c2));
                privateIcon.setImageResource(R.mipmap.article_icon_h);
                privateText.setTextColor(getResources()
                        .getColor(R.color.font_444444));
                // Private permission value.
                pms = "1";
                hideSoftInputKeyboard();
            }
        });

        this.typeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips the type list between shown and hidden and swaps the arrow icon
                // to match.
                isShowTypeView = !isShowTypeView;
                if (isShowTypeView) {
                    typeView.setVisibility(View.VISIBLE);
                    typeIcon.setImageResource(R.mipmap.article_icon2_h);
                }else{
                    typeView.setVisibility(View.GONE);
                    typeIcon.setImageResource(R.mipmap.article_icon2_n);
                }
                hideSoftInputKeyboard();
            }
        });

        this.imgBtn.setOnClickListener(selectImageListener);
    }

    // 关闭键盘事件
    private void hideSoftInputKeyboard(){
        // Hides the keyboard for each of the three edit fields in turn, whichever one holds focus.
        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(labelText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
    }

    /**
     * Moves the highlight from the previous item to the tapped one and copies the tapped type's
     * name into typeText. Tapping the current item skips the swap but still rewrites the text.
     */
    private View.OnClickListener selectTypeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView) v;
            if(textView != lastSelectedTV){
                textView.setBackgroundResource(R.drawable.corner_border_article_type_bg_h);
                lastSelectedTV.setBackgroundResource(R.drawable.corner_border_article_type_bg_n);
                lastSelectedTV = textView;
            }

            // v.getId() is the index given in setTypeView, so it addresses the matching typeList
            // entry.
            Map<String, Object> map = typeList.get(v.getId());
            typeText.setText(map.get("name").toString());
        }
    };

    private View.OnClickListener selectImageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Configures multi-pick with no crop and no camera, four grid columns and at most four
            // images. That limit matches the four preview ImageViews.
            new PickConfig.Builder(CreateNewActivity.this)
                    .isneedcrop(false)
                    .actionBarcolor(Color.parseColor("#f76408"))
                    .statusBarcolor(Color.parseColor("#f76408"))
                    .isneedcamera(false)
                    .isSqureCrop(false)
                    .maxPickSize(4)
                    .spanCount(4)
                    .pickMode(PickConfig.MODE_MULTIP_PICK)
                    .build();
        }
    };

    private View.OnClickListener sendArticleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // 验证数据
            title = titleText.getText().toString();
            type = typeText.getText().toString();
            label = labelText.getText().toString();
            content = contentText.getText().toString();

            // Checks run in order: title, then type, then content or images. Only the first
            // failing check shows a message. An article with images selected may have empty text.
            if (title.length() < 1) {
                showAlertInfo("\u8bf7\u8f93\u5165\u535a\u6587\u6807\u9898");
            } else if (type.length() < 1) {
                showAlertInfo("\u8bf7\u9009\u62e9\u535a\u6587\u7c7b\u578b");
            } else if (content.length() < 1 && paths == null) {
                showAlertInfo("\u8bf7\u8f93\u5165\u535a\u6587\u5185\u5bb9\u6216\u9009\u62e9\u56fe\u7247");
            } else {
                // When no user info is stored, the token is built from user_id 0 and an empty key.
                int user_id = 0;
                String authKey = "";
                JSONObject json = UserInfoUtils.getUserInfo(v.getContext(), "UserInfo");
                if (json != null) {
                    try {
                        user_id = json.getInt("user_id");
                        authKey = json.getString("auth_key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String token = UserInfoUtils.createUserToken(user_id, authKey);

                //准备参数
                RequestParams params = new RequestParams();
                params.put("token", token);
                params.put("title", title);
                // Every send uses status "1".
                params.put("status", "1");
                params.put("type", type);
                params.put("permissions", pms);
                // The label goes under the key "lebel", and an empty label is sent as an empty
                // string.
                if(label.length() < 1)
                    params.put("lebel", "");
                else
                    params.put("lebel", label);
                // Sending article_id ties this save to the draft being edited.
                if(draftsMap != null)
                    params.put("article_id", draftsMap.get("article_id"));

                //上传图片
                if (paths != null && paths.size() > 0) {
                    uploadImgResult.clear();
                    for (int i = 0; i < paths.size(); i++) {
                        uploadImg(paths.get(i), params);
                    }
                }else{
                    // Without images, the typed content is posted directly.
                    params.put("content", content);

                    //请求服务发表新文章
                    sendNewArticle(params);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10607 && resultCode == RESULT_OK) {
            // 返回选择的图片列表
            paths = data.getStringArrayListExtra("data");
            if(paths != null && paths.size() > 0){
                // Clearing first stops old thumbnails from lingering. For example, if four images
                // were shown and two are now picked, img3 and img4 end up empty.
                clearImageView();
                for (int i = 0; i < paths.size(); i++) {
                    // Only indexes 0 to 3 have a preview slot; any further paths get no thumbnail.
                    switch (i){
                        case 0:
                            img1.setImageBitmap(ImageCompress.getimage(paths.get(i)));
                            break;
                        case 1:
                            img2.setImageBitmap(ImageCompress.getimage(paths.get(i)));
                            break;
                        case 2:
                            img3.setImageBitmap(ImageCompress.getimage(paths.get(i)));
                            break;
                        case 3:
                            img4.setImageBitmap(ImageCompress.getimage(paths.get(i)));
                            break;
                    }
                }
            }
        }
    }

    // 清除ImageView中的图片
    private void clearImageView(){
        img1.setImageBitmap(null);
        img2.setImageBitmap(null);
        img3.setImageBitmap(null);
        img4.setImageBitmap(null);
    }

    // 上传图片
    private void uploadImg(String imgName, final RequestParams params) {
        RequestParams uploadparams = new RequestParams();
        // Uploads a compressed copy of the image. Both callbacks delete that copy once the request
        // returns.
        final File file = ImageCompress.setCompressImage(imgName);
        try {
            uploadparams.put("filedata", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The upload token is built the same way as the save token. If no user info is stored, no
        // token field is sent.
        final JSONObject json = UserInfoUtils.getUserInfo(this, "UserInfo");
        if (json != null) {
            // 获取token
            try {
                String token = UserInfoUtils.createUserToken(json.getInt("user_id"), json.getString("auth_key"));
                uploadparams.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HttpClientHelper.post("https://mapi.blog.example/upload/img", uploadparams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                file.delete();
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int status = jo.getInt("status");
                    if (status == 1) {
                        // Wraps the returned "data" value in an img tag under the image host.
                        String html = "<img  src=\"http://img.blog.example/" + jo.getString("data") + "\" />";
                        uploadImgResult.add(html);
                        // The article is saved when the number of successful uploads reaches
                        // paths.size(). For example, with 3 images the third success triggers the
                        // save. Tags are appended to the send-time content in the order responses
                        // arrive, which need not match the selection order. Any failed upload
                        // keeps the count below the total, so no save is sent.
                        if(uploadImgResult.size() == paths.size()){
                            String contentM = content;
                            for(int j = 0; j < uploadImgResult.size(); ++j){
                                contentM = contentM + uploadImgResult.get(j);
                            }
                            params.put("content", contentM);
                            sendNewArticle(params);
                        }
                    } else {
                        // Non-1 status shows an upload error, and the image is not counted.
                        showAlertInfo("\u4e0a\u4f20\u9519\u8bef!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                file.delete();
                showAlertInfo("\u4e0a\u4f20\u9519\u8bef!");
            }
        });
    }

    // 发送新文章
    private void sendNewArticle(RequestParams params){
        // Posts the article. The activity closes only when the response status is 1.
        HttpClientHelper.post("https://mapi.blog.example/article/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Status is parsed from its string form. Malformed JSON falls into the catch
                    // and shows the failure message.
                    int status = Integer.parseInt(jo.getString("status"));
                    if (status == 1) {
                        finish(); // 发送成功,回退到原界面
                    } else {
                        showAlertInfo("\u53d1\u5e03\u5931\u8d25!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertInfo("\u53d1\u5e03\u5931\u8d25!");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertInfo("\u53d1\u5e03\u5931\u8d25!");
            }
        });
    }

    /**
     * Shows a message dialog whose confirm button dismisses it; cancel does nothing.
     */
    private void showAlertInfo(String title) {
        DialogMessage dialog = new DialogMessage(this, false) {

            @Override
            public void determineOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog dialog) {

            }
        };
        dialog.ErrorMessage(title);
    }
}
