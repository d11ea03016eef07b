/*
 * Runs the broadcaster's side of a live room. It pushes camera and microphone through a
 * MediaStreamingManager, pre-fills the cover and title, and shows the room's host info and chat.
 * onCreate prepares the manager, then loadUserInfo and loadView run; loadView starts a background
 * looper and two GET requests. The open button calls getVideoInfoData, whose stream JSON goes to
 * loadVideoView to start pushing. A successful detail load reaches loadHeadImg, which opens the
 * WebSocket; its pushes flow through messageData into a capped list of chat and gift rows. In
 * every server reply handled here, status 0 means failure, with the message in "data".
 */
package com.selrevan.project.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.EmotsLayout;
import com.selrevan.project.extension.RoomMessageView;
import com.selrevan.project.extension.SmartScrollView;
import com.selrevan.project.extension.VideoDialog;
import com.selrevan.project.extension.VideoGiftListView;
import com.selrevan.project.extension.VideoLoadingView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.ImageCompress;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.utils.WebSocket;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;
import com.wq.photo.widget.PickConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主播直播视频页
 */
public class TeacherVideoActivity extends Activity implements StreamingStateChangedListener {
    /**
     * Stays 0 when no stored login is found, and most requests then leave out the token parameter.
     */
    private int userId = 0;
    /**
     * Paired with userId in UserInfoUtils.createUserToken to build the token parameter for each
     * request.
     */
    private String token = "";
    /**
     * Read before each new row is added and never changed here, so new rows always scroll the chat
     * to the bottom.
     */
    private boolean isScrollBottom = true;
    /**
     * Tracks whether the torch is on, so the flashlight button knows whether to turn it on or off.
     */
    private boolean isFlashlight = false;
    /**
     * Starts true and is flipped on each camera switch; the flashlight button reads it to allow
     * turning the torch on only while this is true.
     */
    private boolean isCameraBack = true;
    /**
     * Set by loadVideoView; the back button then asks for confirmation and stops the stream
     * instead of simply finishing.
     */
    private boolean isOpenVideoStream = false;
    /**
     * True once get-info returned a non-empty cover, which lets getVideoInfoData go ahead without
     * a cover uploaded in this session.
     */
    private boolean isLiveVideoImg = false;
    /**
     * Set when the streaming state reaches READY.
     */
    private boolean isVideoConnect = false;
    /**
     * Owns the Handler that onStateChanged messages are sent to; created and started in loadView
     * and stopped in onDestroy.
     */
    private LooperThread looperThread;
    private LinearLayout openLayout;
    private LinearLayout contentLayout;
    private LinearLayout emotLayout;
    private FrameLayout menuLayout;
    private LinearLayout headViewLayout;
    private RelativeLayout contentViewLayout;
    private LinearLayout interactiveLayout;
    private LinearLayout textLayout;
    private FrameLayout emotViewLayout;
    private ImageView opinionsBut;
    private EditText contentText;
    private EmotsLayout emotsLayout;
    private SmartScrollView interactionListView;
    private CommonAdapter<Map<String, Object>> interactionAdapter;
    /**
     * Keeps rows in arrival order so loadGiftOrInteraction can drop the oldest one; each row's
     * "sn" is also the id of its view.
     */
    private ArrayList<Map<String, Object>> interactionData;
    private DisplayImageOptions optionsDisplayer;
    private DisplayImageOptions optionsImg;
    private ImageLoader imageLoader;
    private RoomMessageView messageView;
    /**
     * Created only after the detail request succeeds, so it stays null until then; the back button
     * and onDestroy check for null before closing it.
     */
    private WebSocket webSocketConn;
    private VideoLoadingView loadingView;
    private VideoGiftListView giftListLayout;
    /**
     * File name returned by a successful cover upload; the open request sends it as "img".
     */
    private String liveHeadImg;
    /**
     * Stream configuration parsed from the open response; kept so a refresh after a disconnect can
     * restart pushing without asking the server again.
     */
    private JSONObject mJSONObject;
    // 获取 GLSurfaceView
    private GLSurfaceView glSurfaceView;
    // 获取 AspectFrameLayout
    private AspectFrameLayout afl;
    // 创建推流的配置项
    private StreamingProfile mProfile;
    // 创建推流时摄像头设置
    private CameraStreamingSetting setting;
    // 推流管理者
    private MediaStreamingManager mMediaStreamingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Streaming setup below has to finish before loadView, because view listeners call
        // mMediaStreamingManager directly.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 23) {
        }
        setContentView(R.layout.activity_teacher_video);
        // Options for the host avatar: a placeholder image for an empty or failed URI, cached in
        // memory only.
        optionsDisplayer = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .displayer(new Displayer(0))
                .build();
        // Options for the cover image: a stub image while loading, cached in memory and on disk.
        optionsImg = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.add_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // The shared ImageLoader is initialised here with default settings before any displayImage
        // or loadImage call in this class.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // 获取 AspectFrameLayout
        afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
        // FULL show mode on the preview layout.
        afl.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);
        // 获取 GLSurfaceView
        glSurfaceView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        // 创建推流的配置项
        mProfile = new StreamingProfile();
        //采样率、码率
        StreamingProfile.AudioProfile aProfile = new StreamingProfile.AudioProfile(44100, 18 * 1024);
        //帧率、码率、关键帧频
        StreamingProfile.VideoProfile vProfile = new StreamingProfile.VideoProfile(12, 1000 * 1024, 18);
        //视频、音频、编码级别

        StreamingProfile.AVProfile avProfile = new StreamingProfile.AVProfile(vProfile, aProfile);
        // The AV profile holds audio at 44100 sample rate with bitrate 18 * 1024 = 18432, and
        // video at 12 frames with bitrate 1000 * 1024 = 1024000 and key-frame setting 18.
        mProfile.setVideoQuality(0)
                .setAudioQuality(0)
                .setAVProfile(avProfile);
        //屏幕朝向
        mProfile.setEncodingOrientation(StreamingProfile.ENCODING_ORIENTATION.PORT);
        //创建推流摄像头的设置
        setting = new CameraStreamingSetting();
        // Continuous focus is turned off and the preview size level is MEDIUM.
        setting.setCameraId(0)
                .setContinuousFocusModeEnabled(false)
                .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.MEDIUM);
        //创建麦克风的配置
        MicrophoneStreamingSetting mMicrophoneStreamingSetting = new MicrophoneStreamingSetting();
        // Bluetooth SCO audio input is turned off for the microphone.
        mMicrophoneStreamingSetting.setBluetoothSCOEnabled(false);
        //创建推流管理者
        mMediaStreamingManager = new MediaStreamingManager(this, afl, glSurfaceView, AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC);
        //推流管理者准备
        mMediaStreamingManager.prepare(setting, mMicrophoneStreamingSetting, mProfile);
        //推流的状态
        mMediaStreamingManager.setStreamingStateListener(this);
        // Session callbacks: a failed audio recording is reported as not handled, and a restart
        // request starts streaming again before reporting false.
        mMediaStreamingManager.setStreamingSessionListener(new StreamingSessionListener() {
            @Override
            public boolean onRecordAudioFailedHandled(int code) {
                return false;
            }

            @Override
            public boolean onRestartStreamingHandled(int code) {
                // Calls startStreaming again with the profile already set on the manager.
                mMediaStreamingManager.startStreaming();
                return false;
            }

            @Override
            public Camera.Size onPreviewSizeSelected(List<Camera.Size> list) {
                return null;
            }
        });
        //加载用户信息
        loadUserInfo();
        //加载视图
        loadView();
    }

    /**
     * 加载用户登录信息
     */
    private void loadUserInfo() {
        // Reads the stored "UserInfo" JSON; missing auth_key or user_id throws JSONException, is
        // only printed, and leaves the fields as they are.
        try {
            JSONObject userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (userinfo != null) {
                this.token = userinfo.getString("auth_key");
                this.userId = userinfo.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载视图
     */
    private void loadView() {
        // Looks up every view the listeners below use; those lookups must be done before the
        // listeners are set.
        openLayout = (LinearLayout) findViewById(R.id.ll_open_video_but);
        contentLayout = (LinearLayout) findViewById(R.id.ll_operate_but_view);
        emotLayout = (LinearLayout) findViewById(R.id.ll_content_or_emot_view);
        menuLayout = (FrameLayout) findViewById(R.id.fl_menu_view);
        contentViewLayout = (RelativeLayout) findViewById(R.id.rl_content_view_layout);
        interactionListView = (SmartScrollView) findViewById(R.id.lv_video_list_view);
        giftListLayout = (VideoGiftListView) findViewById(R.id.gift_show_list_view);
        opinionsBut = (ImageView) findViewById(R.id.tv_opinions_but);
        textLayout = (LinearLayout) findViewById(R.id.ll_msg_view);
        emotViewLayout = (FrameLayout) findViewById(R.id.fl_MsgOrEmot_view);
        contentText = (EditText) findViewById(R.id.et_video_message_content);
        emotsLayout = (EmotsLayout) findViewById(R.id.ll_video_emot_view);
        headViewLayout = (LinearLayout) findViewById(R.id.live_head_view_layout);
        loadingView = (VideoLoadingView) findViewById(R.id.vlv_loading_view);
        // Retry on the loading panel reloads room details; setRefreshVideo later replaces this
        // listener with one that restarts the stream.
        loadingView.setOnRefreshVideo(new VideoLoadingView.IRefreshListener() {
            @Override
            public void onRefreshVideo() {
                loadVideoData();
            }
        });
        emotsLayout.setEditText(contentText);
        // The LooperThread is handed to a new Thread as a Runnable, so its run() and the Handler
        // it creates live on that new thread.
        looperThread = new LooperThread();
        new Thread(looperThread).start();
        // Both requests start at once and complete in any order: get-info fills the cover and
        // title, and detail fills the host header and opens the socket.
        loadVideoGetInfoData();
        loadVideoData();
        // Tapping open only sends the open request; streaming starts when its reply arrives.
        openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVideoInfoData();
            }
        });
        /*返回按钮操作*/
        findViewById(R.id.iv_video_back_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before streaming has started, leaving only closes the socket, if any, and
                // finishes without telling the server.
                if (!isOpenVideoStream) {
                    if (webSocketConn != null) {
                        webSocketConn.close();
                    }
                    finish();
                } else {
                    // While live, leaving needs confirmation; on confirm it stops pushing, closes
                    // the socket, posts the close request, and finishes without waiting for that
                    // reply.
                    new VideoDialog(TeacherVideoActivity.this, "是否结束直播 ? ") {
                        @Override
                        public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                            if (mMediaStreamingManager != null) {
                                mMediaStreamingManager.stopStreaming();
                            }
                            if (webSocketConn != null) {
                                webSocketConn.close();
                            }
                            endLiveVideo();
                            finish();
                        }

                        @Override
                        public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {
                            di.dismiss();
                        }
                    };
                }
            }
        });
        /*评论按钮操作*/
        opinionsBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the bottom menu for the comment bar, showing the text row and hiding the
                // emoticon panel.
                menuLayout.setVisibility(View.GONE);
                emotLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
                emotViewLayout.setVisibility(View.GONE);
            }
        });
        /*表情操作*/
        findViewById(R.id.iv_emots_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the emoticon panel is toggled.
                hideSoftKeyboard();
                textLayout.setVisibility(View.VISIBLE);
                if (emotViewLayout.getVisibility() == View.GONE) {
                    emotViewLayout.setVisibility(View.VISIBLE);
                } else {
                    emotViewLayout.setVisibility(View.GONE);
                }
            }
        });
        /*视频页面窗口操作*/
        findViewById(R.id.activity_teacher_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the page background returns the screen to its menu state.
                windowClick();
            }
        });
        /*屏幕切换摄像头操作 */
        findViewById(R.id.iv_screen_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The torch is turned off and its flag cleared before switching, so the flag and
                // the hardware agree after the switch.
                mMediaStreamingManager.turnLightOff();
                isFlashlight = false;
                mMediaStreamingManager.switchCamera();
                // isCameraBack is flipped to follow switchCamera; it is kept only in this field,
                // not read back from the camera.
                if (isCameraBack) {
                    isCameraBack = false;
                } else {
                    isCameraBack = true;
                }
            }
        });
        /*闪光灯功能*/
        findViewById(R.id.iv_flashlight_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the front camera is active and the torch is off, the tap does nothing;
                // when the torch is on it can still be turned off.
                if (!isCameraBack && !isFlashlight) {
                    return;
                }
                if (isFlashlight) {
                    isFlashlight = false;
                    mMediaStreamingManager.turnLightOff();
                } else {
                    isFlashlight = true;
                    mMediaStreamingManager.turnLightOn();
                }
            }
        });
        /*发送评论信息*/
        Button sendButton = (Button) findViewById(R.id.but_video_send_msg);
        // Sends the comment text through postSendInteractionData.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postSendInteractionData();
            }
        });
        /*弹出表情*/
        findViewById(R.id.iv_emots_but).setOnClickListener(new View.OnClickListener() {
            // Sets a second click listener on iv_emots_but; a View keeps one click listener, so
            // this replaces the toggle set above.
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // The outer frame is always made visible, and only the inner emoticon view is
                // toggled.
                emotViewLayout.setVisibility(View.VISIBLE);
                //判断是否显示表情框架
                if (emotsLayout.getVisibility() == View.GONE) {
                    emotsLayout.setVisibility(View.VISIBLE);
                } else {
                    emotsLayout.setVisibility(View.GONE);
                }
            }
        });
        /*拦截评论区域的点击，不传给页面窗口*/
        emotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        /*点击评论输入框*/
        contentText.setOnClickListener(new View.OnClickListener() {
            // Tapping the input closes an open emoticon panel so that only the keyboard is shown.
            @Override
            public void onClick(View v) {
                if (emotsLayout.getVisibility() == View.VISIBLE) {
                    emotsLayout.setVisibility(View.GONE);
                }
            }
        });
        /*更新封面图片*/
        findViewById(R.id.iv_live_cover_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the single-image picker; the chosen path comes back through
                // onActivityResult.
                updateHeadImg();
            }
        });
        /*加载互动方法*/
        loadInteraction();
    }

    /**
     * Posts the close request; the token is added only for a logged-in user, and both replies are
     * ignored.
     */
    private void endLiveVideo() {
        RequestParams params = new RequestParams();
        if (userId > 0) {
            params.put("token", UserInfoUtils.createUserToken(this.userId, this.token));
        }
        HttpClientHelper.post("https://api.liveapp.example/live-video/close", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * 窗口点击操作
     */
    private void windowClick() {
        // Resets the bottom area: the keyboard goes away, the menu comes back, and the comment bar
        // and emoticon panel are hidden.
        hideSoftKeyboard();
        menuLayout.setVisibility(View.VISIBLE);
        emotLayout.setVisibility(View.GONE);
        emotViewLayout.setVisibility(View.GONE);
    }

    /**
     * 更新直播封面
     */
    private void updateHeadImg() {
        // Builds the picker in single-pick mode with no camera and no crop, four images per row,
        // and a custom action-bar colour.
        new PickConfig.Builder(this)
                .isneedcrop(false)//是否需要裁剪
                .actionBarcolor(Color.parseColor("#f76408"))
                .statusBarcolor(Color.parseColor("#00000000"))
                .isneedcamera(false)//是否需要相机
                .isSqureCrop(false)//裁剪宽高比 1:1 剪切
                .maxPickSize(0)//已选的
                .spanCount(4)//每行数量
                .pickMode(PickConfig.MODE_SINGLE_PICK)//单选或多选
                .build();
    }

    /**
     * 上传封面图片
     *
     * @param imgName
     */
    private void uploadImg(String imgName) {
        // Compresses the chosen image into a file sent as "filedata"; the file is deleted after
        // success or failure.
        RequestParams params = new RequestParams();
        File file = ImageCompress.setCompressImage(imgName);
        // The token is added even when userId is 0; a FileNotFoundException from attaching the
        // file is printed and the request is still posted.
        try {
            params.put("token", UserInfoUtils.createUserToken(this.userId, this.token));
            params.put("filedata", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        HttpClientHelper.post("https://api.liveapp.example/upload/img", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                file.delete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // Status 0 shows the server's message as a toast; otherwise the returned name
                    // becomes the cover and is shown in the cover view.
                    if (jo.getInt("status") == 0) {
                        showToast(jo.getString("data"));
                    } else {
                        liveHeadImg = jo.getString("data");
                        ImageView viewImg = (ImageView) findViewById(R.id.iv_live_cover_img);
                        imageLoader.displayImage("https://img.liveapp.example/" + liveHeadImg, viewImg, optionsImg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                file.delete();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10607) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> imageList = data.getStringArrayListExtra("data");
                if (imageList != null && imageList.size() > 0) {
                    // Every path starts its own upload, and whichever reply arrives last sets
                    // liveHeadImg.
                    for (int i = 0; i < imageList.size(); i++) {
                        uploadImg(imageList.get(i));
                    }
                }
            }
        }
    }

    /**
     * 自定义弹出框
     *
     * @param content
     */
    public void videoDialog(String content) {
        new VideoDialog(TeacherVideoActivity.this, content) {
            @Override
            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {
                di.dismiss();
            }
        };
    }

    /**
     * 自定义Toast
     *
     * @param content
     */
    public void showToast(String content) {
        Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 强制隐藏系统键盘
     */
    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 开启视频直播
     */
    private void loadVideoView() {
        isOpenVideoStream = true;
        openLayout.setVisibility(View.GONE);
        headViewLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // The stream is built from the server's configuration and applied to the manager before
        // startStreaming.
        StreamingProfile.Stream stream = new StreamingProfile.Stream(mJSONObject); // 从业务服务器获取的推流配置
        mProfile.setStream(stream);

        mMediaStreamingManager.setStreamingProfile(mProfile);
        mMediaStreamingManager.startStreaming(); // 发起推流
    }

    /**
     * 加载直播详情
     */
    private void loadVideoData() {
        RequestParams params = new RequestParams();
        // user_id is always sent, and the token only when userId is positive.
        params.put("user_id", this.userId);
        if (this.userId > 0) {
            params.put("token", UserInfoUtils.createUserToken(this.userId, this.token));
        }
        HttpClientHelper.get("https://api.liveapp.example/live-video/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject data = new JSONObject(rdata);
                    if (data.getInt("status") == 0) {
                        DialogMessage dialogMessage = new DialogMessage(TeacherVideoActivity.this) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }
                        };
                        dialogMessage.ErrorMessage(data.getString("data"));
                    } else {
                        loadHeadImg(data.getJSONObject("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On a network failure the loading panel switches state, and its retry listener
                // calls this method again.
                loadingView.loadingNetwork();
            }
        });
    }

    /**
     * 加载直播封面和标题文字
     */
    private void loadVideoGetInfoData() {
        RequestParams params = new RequestParams();
        params.put("user_id", this.userId);
        if (this.userId > 0) {
            params.put("token", UserInfoUtils.createUserToken(this.userId, this.token));
        }
        HttpClientHelper.get("https://api.liveapp.example/live-video/get-info", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject data = new JSONObject(rdata);
                    if (data.getInt("status") == 0) {
                        DialogMessage dialogMessage = new DialogMessage(TeacherVideoActivity.this) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }
                        };
                        dialogMessage.ErrorMessage(data.getString("data"));
                    } else {
                        JSONObject live = data.getJSONObject("data");
                        String liveImg = live.getString("img");
                        // A non-empty server cover also sets isLiveVideoImg, so going live does
                        // not require a new upload.
                        if (liveImg != null && !liveImg.isEmpty() && liveImg.length() > 0) {
                            ImageView viewImg = (ImageView) findViewById(R.id.iv_live_cover_img);
                            imageLoader.displayImage("https://img.liveapp.example/" + liveImg, viewImg, optionsImg);
                            isLiveVideoImg = true;
                        }
                        String title = live.getString("title");
                        // A non-empty title is copied into the title field, where getVideoInfoData
                        // reads it back.
                        if (title != null && !title.isEmpty() && title.length() > 0) {
                            EditText editText = (EditText) findViewById(R.id.edit_text_live_title);
                            editText.setText(title);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                loadingView.loadingNetwork();
            }
        });
    }

    /**
     * 开启直播并获得推流配置信息
     */
    private void getVideoInfoData() {
        RequestParams params = new RequestParams();
        if (this.userId > 0) {
            params.put("token", UserInfoUtils.createUserToken(this.userId, this.token));
        }
        EditText editText = (EditText) findViewById(R.id.edit_text_live_title);
        String countent = editText.getText().toString();
        // Only a cover uploaded in this session is sent as "img"; when only the server's existing
        // cover is present, no img parameter is added.
        if (liveHeadImg != null && !liveHeadImg.isEmpty() && liveHeadImg.length() > 0) {
            params.put("img", liveHeadImg);
        } else {
            if (!isLiveVideoImg) {
                videoDialog("请上传封面");
                return;
            }
        }
        // The title is added only when the field has text.
        if (countent != null && !countent.isEmpty() && countent.length() > 0) {
            params.put("title", countent);
        }
        HttpClientHelper.post("https://api.liveapp.example/live-video/open", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject data = new JSONObject(rdata);
                    if (data.getInt("status") == 0) {
                        DialogMessage dialogMessage = new DialogMessage(TeacherVideoActivity.this) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder bd, AlertDialog di) {
                                finish();
                            }
                        };
                        dialogMessage.ErrorMessage(data.getString("data"));
                    } else {
                        // The "data" value is read as a string and parsed as JSON; a parse error
                        // is printed and streaming does not start.
                        mJSONObject = new JSONObject(data.getString("data"));
                        loadVideoView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the body, if any, is logged and a network-error toast is shown.
                if (bytes != null) {
                    Log.d("LiveApp", new String(bytes));
                }
                showToast("网络错误");
            }
        });
    }

    /**
     * 加载主播头像、昵称和观看人数，并建立消息连接
     *
     * @param model
     */
    private void loadHeadImg(JSONObject model) {
        contentViewLayout.setVisibility(View.VISIBLE);
        loadingView.hideLoadimg();
        try {
            JSONObject user = model.getJSONObject("user");
            JSONObject live = null;
            // "live" may be null; then the viewer count stays "0".
            if (!model.isNull("live")) {
                live = model.getJSONObject("live");
            }
            TextView titles = (TextView) findViewById(R.id.tv_video_title_text);
            titles.setText(user.getString("nickname"));
            ImageView headImg = (ImageView) findViewById(R.id.iv_video_head_img);
            imageLoader.displayImage("https://img.liveapp.example/" + user.getString("head_img"), headImg, optionsDisplayer);
            String totalCount = "0";
            if (live != null && !live.isNull("total_count")) {
                // Above 10000 the count is shown in units of 万 with one decimal digit, truncated:
                // 123456 becomes "12" + "." + "3" + "万", giving 12.3万; exactly 10000 shows as
                // 10000.
                if (live.getInt("total_count") > 10000) {
                    String total = live.getString("total_count");
                    totalCount = total.substring(0, total.length() - 4) + "."
                            + total.substring(total.length() - 4, total.length() - 3) + "万";
                } else {
                    totalCount = String.valueOf(live.getInt("total_count"));
                }
            }
            TextView topTotalCount = (TextView) findViewById(R.id.tv_video_total_count_text);
            topTotalCount.setText(totalCount);

            // The socket is opened with userId passed twice and the server's max_sn; every message
            // it delivers goes to messageData.
            webSocketConn = new WebSocket(this.userId, this.userId, model.getInt("max_sn")) {
                @Override
                public void loadMessageData(Map<String, Object> data) {
                    messageData(data);
                }
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 互动数组
     */
    public void loadInteraction() {
        messageView = new RoomMessageView(this);
        interactionData = new ArrayList<Map<String, Object>>();
        interactiveLayout = (LinearLayout) findViewById(R.id.lv_video_list_countent_view);
    }

    /**
     * 内容和互动数据依赖方法
     * 活动消息处理方法
     *
     * @param item
     */
    private void interactionItem(Map<String, Object> item, LinearLayout layout) {
        try {
            int snId = Integer.parseInt(item.get("sn").toString());
            JSONObject data = new JSONObject(item.get("data").toString());
            if (Integer.parseInt(item.get("type").toString()) == 1) {
                addShowTextAndImage(layout, data.getString("item_img"), data.getString("nickname"),
                        data.getString("item_name"), data.getString("item_count"), snId);
            } else {
                Spanned text;
                String html;
                // When "original" is present the row reads as sender 回复 original-sender followed
                // by the content; otherwise sender then a colon and the content.
                if (!data.isNull("original")) {
                    JSONObject originalData = data.getJSONObject("original");
                    // Nicknames are HTML-escaped while content is inserted as is, so markup in the
                    // content, including img tags passed to messageView.imageGetter, is rendered
                    // by Html.fromHtml.
                    html = "<font  color='#fe996e' >" + TextUtils.htmlEncode(data.getString("nickname"))
                            + "</font><font  color='#ffffff' >回复</font><font  color='#fe996e' >"
                            + TextUtils.htmlEncode(originalData.getString("nickname")) + "</font>" + data.getString("content");
                } else {
                    html = "<font  color='#fe996e' >" + TextUtils.htmlEncode(data.getString("nickname")) + " : </font>" + data.getString("content");
                }
                text = Html.fromHtml(html, messageView.imageGetter, null);
                TextView textView = messageView.addTextView(text);
                // The view id matches the row's sn, which loadGiftOrInteraction uses to find the
                // oldest row's view.
                textView.setId(snId);
                textView.setShadowLayer(1, 0, 1, Color.BLACK);
                layout.addView(textView);
                if (isScrollBottom) {
                    // Scrolling is posted so it runs after layout has measured the new row.
                    interactionListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolls to the content height minus the viewport, floored at 0; a
                            // 900-pixel list in a 600-pixel view scrolls to 300.
                            int offset = layout.getMeasuredHeight() - interactionListView.getHeight();
                            if (offset < 0) {
                                offset = 0;
                            }
                            interactionListView.smoothScrollTo(0, offset);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 动态加载图片文字
     *
     * @param layout
     * @param url
     * @param userName
     * @param giftName
     * @param itemCount
     * @param snid
     */
    private void addShowTextAndImage(final LinearLayout layout, String url, final String userName,
                                     final String giftName, final String itemCount, final int snid) {
        imageLoader.loadImage("http://common.liveapp.example/gift/" + url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The bitmap is drawn at 35 by 35 pixels inside the text line.
                Drawable drawable = new BitmapDrawable(bitmap);
                drawable.setBounds(0, 0, 35, 35);
                TextView textView = new TextView(TeacherVideoActivity.this);
                // The sender, gift name and count are HTML-escaped before formatting; the image is
                // appended after the text.
                SpannableStringBuilder spannable = createSpannable("<font  color='#fe996e' >" + TextUtils.htmlEncode(userName)
                        + " : </font>赠送给主播  <font  color='#f36575' >" + TextUtils.htmlEncode(giftName)
                        + " x" + TextUtils.htmlEncode(itemCount) + "</font>  ", drawable);
                textView.setTextSize(15);
                textView.setText(spannable);
                textView.setLineSpacing(5, 1);
                textView.setShadowLayer(1f, 0f, 1f, Color.BLACK);
                // Uses the same sn-as-id rule as text rows so the row can be removed when the list
                // trims.
                textView.setId(snid);
                layout.addView(textView);
                if (isScrollBottom) {
                    interactionListView.post(new Runnable() {
                        @Override
                        public void run() {
                            int offset = layout.getMeasuredHeight() - interactionListView.getHeight();
                            // Same scroll-offset rule as text rows: a negative offset is clamped
                            // to 0.
                            if (offset <= 0) {
                                offset = 0;
                            }
                            interactionListView.smoothScrollTo(0, offset);
                        }
                    });
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * 把 HTML 内容与礼物图片拼接，图片用占位文字“bitmap”上的 ImageSpan 显示
     *
     * @param content
     * @return
     */
    private SpannableStringBuilder createSpannable(String content, Drawable drawable) {
        // The six-character placeholder is appended after the formatted text and covered by the
        // ImageSpan, so the image shows in its place; with 20 characters of text the span covers
        // indexes 20 to 26.
        String text = "bitmap";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        Spanned spanned = Html.fromHtml(content);
        int length = spanned.length();
        spannableStringBuilder.append(spanned);
        spannableStringBuilder.append(text);
        // INCLUSIVE_EXCLUSIVE means text inserted at the span's start would join the span, but
        // text appended at its end would not.
        spannableStringBuilder.setSpan(span, length, text.length() + length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * 处理房间推送消息
     *
     * @param data
     */
    public void messageData(final Map<String, Object> data) {
        switch (data.get("cmd").toString()) {
            case "s":
                final int type = Integer.parseInt(data.get("type").toString());
                if (type == 40) {
                    webSocketConn.setInteractionMaxSn(Integer.parseInt(data.get("sn").toString()));
                } else {
                    webSocketConn.setViewpointMaxSn(Integer.parseInt(data.get("sn").toString()));
                }
                // Type 1 goes to both the chat list and the gift list, type 40 only to the chat
                // list; other types only advance the sn.
                switch (type) {
                    case 1:
                        loadGiftOrInteraction(data);
                        giftListLayout.addGiftItem(data);
                        break;
                    case 40:
                        loadGiftOrInteraction(data);
                        break;
                }
                break;
            case "d":

                break;
        }
    }

    /**
     * Keeps the chat to at most 51 rows. At 51 rows, the oldest row and its view are removed
     * before the new one is added, so the count never goes higher.
     */
    private void loadGiftOrInteraction(final Map<String, Object> data) {
        if (interactionData.size() > 50) {
            Map<String, Object> item = interactionData.get(0);
            interactionData.remove(item);
            // A row without an sn, or whose view was never added, is dropped from the data without
            // touching any view.
            if (item.get("sn") != null) {
                int id = Integer.parseInt(item.get("sn").toString());
                View view = interactiveLayout.findViewById(id);
                if (view != null) {
                    interactiveLayout.removeView(view);
                }
            }
        }
        interactionData.add(data);
        interactionItem(data, interactiveLayout);
    }

    /**
     * 直播状态回调
     *
     * @param mStreamingState
     * @param o
     */
    @Override
    public void onStateChanged(StreamingState mStreamingState, Object o) {
        // Each state of interest is sent to the looper thread as Type 1 (shows the refresh panel)
        // or Type 2 (shows a dialog); the other states are only logged.
        Message msg = new Message();
        Bundle b = new Bundle();
        switch (mStreamingState) {
            case PREPARING:
                Log.d("LiveApp", "----PREPARING");
                break;
            case READY:
                Log.d("LiveApp", "----READY");
                // READY only sets isVideoConnect.
                isVideoConnect = true;
                break;
            case CONNECTING:
                Log.d("LiveApp", "----CONNECTING");
                break;
            case STREAMING:
                Log.d("LiveApp", "----STREAMING");
                break;
            // SHUTDOWN, IOERROR and DISCONNECTED all use Type 1 with different text, so each one
            // opens the refresh panel.
            case SHUTDOWN:
                Log.d("LiveApp", "----SHUTDOWN----");
                b.putString("Message", "直播连接断开");
                b.putInt("Type", 1);
                msg.setData(b);
                sendLooperMessage(msg);
                break;
            case IOERROR:
                /* 直播连接IO异常*/
                b.putString("Message", "网络错误");
                b.putInt("Type", 1);
                msg.setData(b);
                sendLooperMessage(msg);
                break;
            // A camera that fails to open uses Type 2: a dialog, with no retry.
            case OPEN_CAMERA_FAIL:
                /* 不能打开摄像头*/
                b.putString("Message", "未能打开相机");
                b.putInt("Type", 2);
                msg.setData(b);
                sendLooperMessage(msg);
                break;
            case DISCONNECTED:
                b.putString("Message", "直播异常断开");
                b.putInt("Type", 1);
                msg.setData(b);
                sendLooperMessage(msg);
                break;
        }
    }

    /**
     * 刷新直播
     *
     * @param content
     */
    public void setRefreshVideo(final String content) {
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setLoadingTitle(content);
                loadingView.setOnRefreshVideo(new VideoLoadingView.IRefreshListener() {
                    @Override
                    public void onRefreshVideo() {
                        loadingView.shouLoadimg();
                        // When the open reply was never received there is nothing to restart, so
                        // the panel just stays in its network state.
                        if (mJSONObject != null) {
                            loadingView.hideLoadimg();
                            StreamingProfile.Stream stream = new StreamingProfile.Stream(mJSONObject); // 从业务服务器获取的推流配置
                            mProfile.setStream(stream);

                            mMediaStreamingManager.setStreamingProfile(mProfile);
                            mMediaStreamingManager.startStreaming(); // 发起推流
                        } else {
                            loadingView.shouLoadimg();
                            loadingView.loadingNetwork();
                        }
                    }
                });
                // The panel is shown in its network state right away, and the listener above
                // handles the next retry.
                loadingView.shouLoadimg();
                loadingView.loadingNetwork();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMediaStreamingManager != null) {
            mMediaStreamingManager.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaStreamingManager != null) {
            mMediaStreamingManager.pause();
        }
    }

    /**
     * 主播发送互动信息
     */
    public void postSendInteractionData() {
        // The raw text is first passed through the emoticon layout's getMessageContent, and the
        // result is what gets checked and sent.
        String content = emotsLayout.getMessageContent(contentText.getText().toString());
        if (content == null || content.isEmpty()) {
            showToast("互动内容不能为空");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("token", UserInfoUtils.createUserToken(this.userId, this.token));
        params.put("content", content);
        params.put("target_id", this.userId);
        params.put("reply_id", 0);
        HttpClientHelper.post("https://api.liveapp.example/live/send-interaction", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject json = new JSONObject(new String(bytes));
                    // Reads status as a string and parses it; the input is cleared only on a
                    // non-zero status, leaving the text in place on failure.
                    int states = Integer.parseInt(json.getString("status"));
                    if (states != 0) {
                        contentText.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * Runs a Looper on its own thread so streaming state changes are handled off the listener's
     * callback thread.
     */
    public class LooperThread extends Thread {
        /**
         * Volatile because it is written on the looper thread and read from other threads; it
         * stays null until run() has created it.
         */
        public volatile Handler mHandler;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    // Type 1 goes to setRefreshVideo and Type 2 to videoDialog, each with the
                    // bundled message text; other types are ignored.
                    switch (bundle.getInt("Type")) {
                        case 1:
                            setRefreshVideo(bundle.getString("Message"));
                            break;
                        case 2:
                            videoDialog(bundle.getString("Message"));
                            break;
                    }
                }
            };
            // Blocks here, handling messages until onDestroy quits this looper.
            Looper.loop();
        }
    }

    /**
     * Messages sent before the looper thread has created its Handler are dropped.
     */
    private void sendLooperMessage(Message msg) {
        Handler handler = looperThread != null ? looperThread.mHandler : null;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaStreamingManager != null) {
            mMediaStreamingManager.destroy();
        }
        Handler looperHandler = looperThread != null ? looperThread.mHandler : null;
        if (looperHandler != null) {
            // Quitting the looper ends loop() in LooperThread.run, so its thread finishes.
            looperHandler.getLooper().quit();
        }
        if (webSocketConn != null) {
            webSocketConn.close();
        }
    }
}
