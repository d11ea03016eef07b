/*
 * Runs one live-class room screen: it fetches the room record and the stream address over HTTP,
 * plays the stream in a video view, shows five tab fragments, and keeps two message lists fed in
 * real time. onCreate calls loadDataView, which leads to getLiveData, then bindingLiveData, then
 * loadLiveMessage and bindingMessageData; bindingMessageData opens the WebSocket. findVideoPath
 * runs separately and starts playback once the stream URL arrives. When the socket closes or
 * cannot connect, pollingWebData schedules HTTP polls every five seconds, and each successful poll
 * may try the socket again. isClosed stops that loop after destroy, isInteract remembers which
 * message tab was last shown, and isFullScreen changes what the back button does.
 */
package com.selrevan.project.live;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.autobahn.WebSocket;
import com.selrevan.project.autobahn.WebSocketConnection;
import com.selrevan.project.autobahn.WebSocketException;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.extension.RoundImageView;
import com.selrevan.project.main.App;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds every view, timer and connection itself, and all network callbacks touch its
 * fields directly, so the fields below are shared by the HTTP handlers, the player listeners and
 * the message loop.
 */
public class VideoLiveActivity extends AppCompatActivity {
    //视图
    private LinearLayout viewContent;
    /**
     * contentNetwork and viewContent are shown one at a time: the first holds the loading and
     * network panels until room data binds, and hideNetworkView then swaps in the second.
     */
    private LinearLayout contentNetwork;
    private ImageView adView;
    private LinearLayout viewText;
    private RoundImageView headImg; //直播间头像
    private ImageView refreshBut; //刷新按钮

    //视频直播
    private String token = "";
    /**
     * Stream address from the video request; the refresh button reloads this same path rather than
     * fetching a new one.
     */
    private String videoPath = "";
    private PLVideoView mVideoView;
    /**
     * Zero means no logged-in user. loadUserInfo fills it, and getLiveData adds the signed userid,
     * token and time parameters only when it is above zero.
     */
    private int userid = 0;
    private ImageView playBut;

    //直播标签页
    private ViewPager viewPager;
    /**
     * The list order fixes each page index (0 viewpoint messages, 1 interaction messages, 2 more
     * list, 3 gifts, 4 teacher); the tab click handlers and the changeState switch use the same
     * numbers, so a reorder must change all three places.
     */
    private ArrayList<Fragment> fragments;
    private MessageFragment msgViewpoint; //本堂课
    private MessageFragment msgInteraction; //互动
    private GiftFragment giftFragment; //礼物
    private VideoListFragment moreFragment;
    private VideoTeacherFragment teacherFragment;
    private View line;
    /**
     * Pixel width of one tab, which is the screen width divided by the number of pages; it sizes
     * the underline and scales its offset in onPageScrolled.
     */
    private int line_width;
    private TextView ideaTab;
    private TextView interTab;
    private TextView moreTab;
    private TextView giftTab;
    private TextView teacherTab;
    private String liveId; //直播ID
    private String nickname;
    private int teacherId; //直播上课老师用户ID
    private int liveStatus; //直播课程状态
    private int identity; //直播身份

    //消息更新
    private int bindingCount = 0;
    /**
     * 0 while the player is meant to be playing and 1 while paused; the play button flips it on
     * each tap and swaps the icon to match.
     */
    private int isPlay = 0;
    /**
     * Set to 1 when the socket opens and to 2 whenever an HTTP poll runs.
     */
    private int communicationType = 1;
    /**
     * Created lazily by pollingWebData and reused for every poll; onDestroy removes its pending
     * runnable.
     */
    private Handler handler = null;
    private final WebSocketConnection mConnection = new WebSocketConnection();
    /**
     * Created on the first tap of the video area and reused afterwards to run the control-hide
     * countdown.
     */
    private Handler handlerControl = null;
    private Runnable runnable;
    private Runnable runnableControl;
    /**
     * Gap between HTTP polls in milliseconds, 5000 = 5 s, used both for the first poll and for
     * each rescheduled one.
     */
    private long delayMillis = 5000;
    /**
     * Remaining one-second ticks before the overlay controls hide; reset to 5 on every tap.
     */
    private long millisControl = 5;
    // Set when the activity is destroyed, so no further poll or reconnect is scheduled.
    private boolean isClosed = false;


    /**
     * True when the interaction tab was the last message tab shown; changeState and
     * onActivityResult use it to pick which message fragment to address.
     */
    private boolean isInteract = false;
    /**
     * True while the landscape full-screen player is shown, so the back button returns to portrait
     * instead of finishing.
     */
    private boolean isFullScreen = false;
    private int videoHeight; //视频高度


    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    /**
     * Builds the poster image options and initializes the image loader before any request starts,
     * so the poster callback in findVideoPath can display at once. loadDataView runs before
     * findVideoPath, so teacherId has already been read from the intent when the video request is
     * built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_live);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.video_view_img) //加载加载占位图片
                .showImageForEmptyUri(R.mipmap.video_view_img)
                .showImageOnFail(R.mipmap.video_view_img)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        viewContent = (LinearLayout)this.findViewById(R.id.live_room_content_view);
        adView = (ImageView)this.findViewById(R.id.video_advertising_view);
        refreshBut = (ImageView) this.findViewById(R.id.video_refresh_view);
        ImageView viewBackBut = (ImageView)this.findViewById(R.id.video_view_back_but);
        viewBackBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // In full screen, back restores the video frame and the portrait 16:9 layout and
                // stays on the screen; only from portrait does it finish the activity.
                if(isFullScreen){
                    FrameLayout videoViewFrame = (FrameLayout)findViewById(R.id.video_content_view);
                    videoViewFrame.setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setOrientation(false);
                    isFullScreen = false;
                }else {
                    finish();
                }

            }
        });

        // Forces portrait on start and sizes the player to 16:9 of the screen width before any
        // data arrives.
        VideoLiveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setOrientation(false);

        contentNetwork = (LinearLayout)this.findViewById(R.id.ll_network_error_view);
        loadDataView();
        findVideoPath();
    }

    /**
     * Requests the teacher's stream record. On a non-zero status it stores the url and starts the
     * player, then loads the poster into adView. A failed request does nothing, which leaves the
     * poster placeholder and no player.
     */
    private void findVideoPath(){
        RequestParams params = new RequestParams();
        params.put("user_id", this.teacherId);
        HttpClientHelper.get("https://www.live-app.example/mobile/live/video", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    final int states = Integer.parseInt(jo.getString("status"));
                    if(states != 0){
                        // The data field is itself a JSON string, so it is parsed a second time.
                        final JSONObject data = new JSONObject(jo.getString("data"));
                        // org.json getString throws JSONException for a missing key instead of
                        // returning null. A record without url therefore skips both playback and
                        // the poster through the catch below.
                        if(data.getString("url") != null){
                            videoPath = data.getString("url");
                            loadVideoView();
                        }

                        if(data.getString("poster") != null){
                            imageLoader.displayImage(data.getString("poster"), adView, options);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {

            }
        });
    }

    /**
     * Configures the player for low-latency live playback, wires every listener, registers the
     * control buttons, and then starts playback with the controls hidden. It runs only after
     * videoPath is set.
     */
    private void loadVideoView(){
        mVideoView = (PLVideoView)this.findViewById(R.id.video_view);
        //视频设置
        AVOptions options = new AVOptions();
        // Hardware decoding is on, the connect timeout is 10 * 1000 = 10000 ms, and live-streaming
        // mode with delay optimization keeps between 2000 and 4000 ms of buffer.
        options.setInteger("mediacodec", 1);
        // 解码加速开关
        options.setInteger("timeout", 10 * 1000);
        // 连接超时，单位：ms
        options.setInteger("live-streaming", 1);
        options.setInteger("delay-optimization", 1);
        options.setInteger("cache-buffer-duration", 2000);
        // 缓存时长
        options.setInteger("max-cache-buffer-duration", 4000);
        // 最大缓存时长
        mVideoView.setAVOptions(options);

        mVideoView.setOnInfoListener(mOnInfoListener);
        mVideoView.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        mVideoView.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        mVideoView.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setVideoPath(videoPath);
        playBut = (ImageView)this.findViewById(R.id.video_view_play_but);
        playBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while playing (0) pauses and shows the stop icon; a tap while paused (1)
                // resumes and shows the play icon.
                switch (isPlay){
                    case 0:
                        mVideoView.pause();
                        playBut.setImageResource(R.mipmap.end_live_icon_stop);
                        isPlay = 1;
                        break;
                    case 1:
                        mVideoView.start();
                        playBut.setImageResource(R.mipmap.end_live_icon_play);
                        isPlay = 0;
                        break;
                }


            }
        });

        findViewById(R.id.video_view_screen_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
                // When the configuration reports portrait, it hides the frame below the video,
                // switches to landscape and stretches the player; otherwise it reverses every
                // step.
                if(mConfiguration.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    isFullScreen = true;
                    FrameLayout videoViewFrame = (FrameLayout)findViewById(R.id.video_content_view);
                    videoViewFrame.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    setOrientation(true);
                }else{
                    isFullScreen = false;
                    FrameLayout videoViewFrame = (FrameLayout)findViewById(R.id.video_content_view);
                    videoViewFrame.setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setOrientation(false);
                }

            }
        });

        // Any tap on the video area shows the controls and restarts the five-second hide
        // countdown.
        findViewById(R.id.video_control_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeOutControlHide();
            }
        });

        // Reloads the same path with a 16:9 aspect, restarts playback and hides the refresh
        // button, which onError had made visible.
        refreshBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.setDisplayAspectRatio(PLVideoView.ASPECT_RATIO_16_9);
                mVideoView.setVideoPath(videoPath);
                mVideoView.start();
                playBut.setImageResource(R.mipmap.end_live_icon_play);
                refreshBut.setVisibility(View.GONE);
            }
        });
        // Controls start hidden; they appear only on a tap or after a player error.
        this.controlButSetVisibility(View.GONE);
        mVideoView.start();

    }

    /**
     * Shows the controls and restarts the countdown at 5. The runnable ticks once per second, 5 to
     * 4 to 3 to 2 to 1 to 0, and on the sixth tick at 0 it hides them, so they vanish about six
     * seconds after the last tap.
     */
    private void timeOutControlHide(){
        this.millisControl = 5;
        this.controlButSetVisibility(View.VISIBLE);
        if (this.handlerControl == null){
            this.handlerControl = new Handler();
            this.runnableControl = new Runnable() {
                @Override
                public void run() {
                    // Repeated taps each post another copy of the runnable. Removing pending
                    // copies first keeps only one countdown chain alive, so the count does not
                    // drop several times per second.
                    handlerControl.removeCallbacks(runnableControl);
                    if(millisControl <= 0){
                        controlButSetVisibility(View.GONE);
                    }else{
                        handlerControl.postDelayed(runnableControl,1000);
                        millisControl = millisControl - 1;
                    }
                }
            };
        }

        handlerControl.postDelayed(runnableControl,1000);
    }

    /**
     * The back button always follows the requested visibility. While refreshBut is showing, the
     * full-screen and play buttons stay hidden even when asked to show, so they do not overlap the
     * refresh control.
     */
    private void controlButSetVisibility(int visibility){
        findViewById(R.id.video_view_back_but).setVisibility(visibility);
        int screenVisibility = visibility;
        if(refreshBut.getVisibility() == View.VISIBLE && visibility == View.VISIBLE){
            screenVisibility = View.GONE;
        }
        findViewById(R.id.video_view_screen_but).setVisibility(screenVisibility);
        playBut.setVisibility(screenVisibility);
    }


    /**
     * Portrait height is width * 9 / 16; for example, a 1080-pixel-wide screen gives 9720 / 16 =
     * 607 after integer division. Landscape uses the display height minus 30 pixels.
     */
    private void setOrientation(boolean isLandscape){
        FrameLayout videoView = (FrameLayout)this.findViewById(R.id.video_view_content);
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        Display display = this.getWindowManager().getDefaultDisplay();
        if(!isLandscape){
            int width = display.getWidth();
            layoutParams.height = width * 9 / 16;
            videoHeight = layoutParams.height;
            videoView.setLayoutParams(layoutParams);
        }else{
            layoutParams.height = display.getHeight() - 30;
            videoHeight = layoutParams.height;
            videoView.setLayoutParams(layoutParams);
        }

    }

    //视频播放控制
    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener() {
        // Any info event from the player sets the play icon; returning false leaves the event to
        // the player's own handling.
        @Override
        public boolean onInfo(PLMediaPlayer plMediaPlayer, int sarNum, int sarDen) {
            playBut.setImageResource(R.mipmap.end_live_icon_play);
            return false;
        }
    };

    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer plMediaPlayer) {

        }
    };

    private PLMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new PLMediaPlayer.OnBufferingUpdateListener() {
        // The first buffering progress means data is arriving, so the poster and the refresh
        // button are hidden; the visibility checks avoid redundant calls on every update.
        @Override
        public void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int precent) {
            if(adView.getVisibility() == View.VISIBLE){
                adView.setVisibility(View.GONE);
            }

            if(refreshBut.getVisibility() == View.VISIBLE){
                refreshBut.setVisibility(View.GONE);
            }
        }
    };

    private PLMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new PLMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(PLMediaPlayer plMediaPlayer) {

        }
    };

    private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int vWidth, int vHeight) {

        }
    };

    /**
     * On any error, it shows the poster, the refresh button and the controls and sets the stop
     * icon. Two specific codes also show a toast, and returning true marks the error as handled.
     */
    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer plMediaPlayer, int ercode) {
            if(adView.getVisibility() == View.GONE){
                adView.setVisibility(View.VISIBLE);
            }

            if(refreshBut.getVisibility() == View.GONE){
                refreshBut.setVisibility(View.VISIBLE);
            }
            controlButSetVisibility(View.VISIBLE);
            playBut.setImageResource(R.mipmap.end_live_icon_stop);
            switch (ercode){
                case -2002:
                    showToast("直播结束了");
                    break;
                case -2001:
                    showToast("老师尚未开启视频直播");
                    break;
            }

            return true;
        }
    };

    /**
     * Short toast centered on screen rather than at the default bottom position.
     */
    private void showToast(String msg){
        Toast toast;
        toast = Toast.makeText(this,
                msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }


    /**
     * mVideoView stays null until the stream URL arrives, hence the null check in onPause and
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mVideoView != null){
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( mVideoView != null )
            mVideoView.start();
    }

    /**
     * isClosed is set first so that poll callbacks still in flight return early. The pending poll
     * is removed and the socket closed before the player stops, so no message loop restarts during
     * teardown.
     */
    @Override
    protected void onDestroy(){
        this.isClosed = true;
        if(this.handler != null){
            this.handler.removeCallbacks(runnable);
        }
        mConnection.disconnect();
        super.onDestroy();
        if( mVideoView != null )
            mVideoView.stopPlayback();
    }

    /**
     * Shows the loading panel and, when the network is available, reads the user and the room ids
     * and requests room data; with no network it shows the network panel at once. It is re-run by
     * the retry button and after a login result.
     */
    private void loadDataView(){
        this.showLoading();
        if(HttpUtils.IsNetAvailable(this)){
            this.loadUserInfo();
            // The launching intent must carry teacherId as a numeric string, because parseInt
            // throws on null or non-numeric text.
            this.teacherId = Integer.parseInt(this.getIntent().getStringExtra("teacherId"));
            if(this.getIntent().getStringExtra("liveid") != null){
                this.liveId = this.getIntent().getStringExtra("liveid");
            }
            this.getLiveData();
        }else{
            this.hideLoading();
        }
        // The retry button simply re-runs this whole method, including reading the intent again.
        Button button = (Button)this.findViewById(R.id.but_refresh_network);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView();
            }
        });
    }

    /**
     * Despite the name, this keeps the outer panel visible and swaps the loading view for the
     * network view, which is what the user sees after a failure.
     */
    private void hideLoading(){
        this.contentNetwork.setVisibility(View.VISIBLE);
        this.viewContent.setVisibility(View.GONE);
        this.findViewById(R.id.ll_loading_view).setVisibility(View.GONE);
        this.findViewById(R.id.ll_network_view).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the outer panel with only the loading view inside, and hides the room content.
     */
    private void showLoading(){
        this.contentNetwork.setVisibility(View.VISIBLE);
        this.viewContent.setVisibility(View.GONE);
        this.findViewById(R.id.ll_loading_view).setVisibility(View.VISIBLE);
        this.findViewById(R.id.ll_network_view).setVisibility(View.GONE);
    }

    /**
     * Reveals the room content and hides the outer panel; the checks skip calls when the views are
     * already in that state.
     */
    private void hideNetworkView(){
        if(this.contentNetwork.getVisibility() != View.GONE){
            this.contentNetwork.setVisibility(View.GONE);
        }

        if(this.viewContent.getVisibility() != View.VISIBLE){
            this.viewContent.setVisibility(View.VISIBLE);
        }
    }

    //登录获取用户信息
    private void loadUserInfo(){
        // Reads the stored UserInfo JSON. A null result leaves token and userid as they were, and
        // a missing key is only logged, which can leave token updated while userid is not.
        try {
            JSONObject userinfo = UserInfoUtils.getUserInfo(this,"UserInfo");

            if(userinfo != null){
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //获取直播课堂数据
    private void getLiveData(){
        // Requests the room record for teacherId, adding liveid only when it is non-empty. A
        // logged-in user also sends a token derived from the stored key, the user id and the
        // current millisecond time, with that same time sent alongside it.
        RequestParams params = new RequestParams();
        params.put("targetid", this.teacherId);
        if(this.liveId != null && !this.liveId.isEmpty()){
            params.put("liveid", this.liveId);
        }

        if(this.userid > 0){
            long time = System.currentTimeMillis();
            final String tokenKey = UserInfoUtils.setToken(token, this.userid, String.valueOf(time));
            params.put("userid", this.userid);
            params.put("token", tokenKey);
            params.put("time", String.valueOf(time));
        }

        final VideoLiveActivity activity = this;
        HttpClientHelper.get("https://www.live-app.example/mobile/live/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // A states value of 0 shows the server's data text in a dialog, and either
                    // button closes the activity; any other value is treated as success.
                    int states = Integer.parseInt(jo.getString("states"));
                    if(states == 0){
                        DialogMessage message = new DialogMessage(activity){
                            @Override
                            public void determineOnClick(AlertDialog.Builder x, AlertDialog builder) {
                                VideoLiveActivity.this.finish();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder x,AlertDialog builder) {
                                VideoLiveActivity.this.finish();
                            }
                        };
                        message.ErrorMessage(jo.getString("data"));
                    }else{
                        final JSONObject liveInfo = new JSONObject(jo.getString("data"));
                        bindingLiveData(liveInfo);
                        hideNetworkView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                // A failed request shows the network panel, from which the retry button starts
                // over.
                hideLoading();
            }
        });
    }

    /**
     * Creates the five fragments, stores the room values from the server, passes each fragment its
     * arguments, sizes the tab underline, and wires the pager. Only then does it load the message
     * history, because bindingMessageData writes into these fragments.
     */
    private void bindingLiveData(JSONObject data){
        this.viewPager = (ViewPager)this.findViewById(R.id.vp_room_live_msgViewPage);
        try {
            this.fragments = new ArrayList<Fragment>();
            this.msgViewpoint = new MessageFragment();
            this.msgInteraction = new MessageFragment();
            this.giftFragment = new GiftFragment();
            this.moreFragment = new VideoListFragment();
            this.teacherFragment = new VideoTeacherFragment();
            this.line = findViewById(R.id.live_room_view_line);
            // Server values replace the ids read from the intent, so later socket and poll
            // requests use the room's own teacher and live ids.
            this.liveId = data.getString("live_id");
            this.teacherId = data.getInt("user_id");
            this.liveStatus = data.getInt("status");
            this.identity = data.getInt("identity");
            this.nickname = data.getString("nickname");

            Bundle bundle = new Bundle();
            // type 1 marks the viewpoint message list; the interaction list below gets type 2 with
            // otherwise identical fields.
            bundle.putInt("type", 1);
            bundle.putString("liveid", this.liveId);
            bundle.putInt("teacherid", this.teacherId);
            bundle.putInt("livestatus", this.liveStatus);
            bundle.putInt("identity", this.identity);
            bundle.putString("token",token);
            bundle.putInt("userid", userid);
            this.msgViewpoint.setArguments(bundle);

            Bundle bundleInter = new Bundle();
            bundleInter.putInt("type", 2);
            bundleInter.putString("liveid", this.liveId);
            bundleInter.putInt("teacherid", this.teacherId);
            bundleInter.putInt("livestatus", this.liveStatus);
            bundleInter.putInt("identity", this.identity);
            bundleInter.putString("token",token);
            bundleInter.putInt("userid", userid);
            // One bundle instance is set on the more, gift and teacher fragments, so all three
            // receive the same teacherid and total_count.
            Bundle bundleMore = new Bundle();
            bundleMore.putInt("teacherid", this.teacherId);
            bundleMore.putString("total_count", data.getString("total_count"));

            this.moreFragment.setArguments(bundleMore);
            this.giftFragment.setArguments(bundleMore);
            this.msgInteraction.setArguments(bundleInter);
            this.teacherFragment.setArguments(bundleMore);

            this.fragments.add(this.msgViewpoint);
            this.fragments.add(this.msgInteraction);
            this.fragments.add(this.moreFragment);
            this.fragments.add(this.giftFragment);
            this.fragments.add(this.teacherFragment);
            // For example, a 1080-pixel-wide screen divided by 5 pages gives an underline of 216
            // pixels.
            this.line_width = this.getWindowManager().getDefaultDisplay().getWidth() / this.fragments.size();
            this.line.getLayoutParams().width = this.line_width;
            this.line.requestLayout();

            this.ideaTab = (TextView)this.findViewById(R.id.tab_room_live_idea);
            this.interTab = (TextView)this.findViewById(R.id.tab_room_live_interact);
            this.giftTab = (TextView)this.findViewById(R.id.tab_room_live_gift);
            this.moreTab = (TextView)this.findViewById(R.id.tab_room_live_more);
            this.teacherTab = (TextView)this.findViewById(R.id.tab_room_live_teacher);
            // Resets the first tab to normal scale immediately, with a duration of 0, before any
            // page change animates the tabs.
            ViewPropertyAnimator.animate(this.ideaTab).scaleX(1.00f).setDuration(0);
            ViewPropertyAnimator.animate(this.ideaTab).scaleY(1.00f).setDuration(0);
            this.loadViewPagerAction();
            // With five pages, a limit of 5 keeps every page attached, so the state pager adapter
            // never destroys the message fragments that later receive messages.
            this.viewPager.setOffscreenPageLimit(5);
            this.loadLiveMessage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //获取直播消息聊天
    private void loadLiveMessage(){
        // Fetches the latest history of 5 messages per list, keyed by teacher and live id, then
        // fills both message tabs and opens the real-time channel.
        RequestParams params = new RequestParams();
        params.put("userid", this.teacherId);
        params.put("liveid", this.liveId);
        params.put("pagesize", 5);
        HttpClientHelper.get("https://www.live-app.example/mobile/live/message", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String rdata = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // The parsed status is discarded, but a non-numeric value still throws and
                    // skips binding through the catch.
                    Integer.parseInt(jo.getString("states"));
                    final JSONObject liveInfo = new JSONObject(jo.getString("data"));
                    // The opinion array goes to the viewpoint tab and the interact array to the
                    // interaction tab.
                    bindingMessageData(HttpUtils.getDataForJson(liveInfo.getString("opinion")), HttpUtils.getDataForJson(liveInfo.getString("interact")));
                    hideNetworkView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                hideLoading();
            }
        });
    }

    //聊天记录数据绑定
    private void bindingMessageData(List<Map<String, Object>> opinion, List<Map<String, Object>> interaction){
        // History is added before the socket opens, so getSocketUrl can read the highest sequence
        // number already shown.
        this.msgViewpoint.addItems(opinion);
        this.msgInteraction.addItems(interaction);
        // Any live status other than 3 opens the real-time channel; status 3 shows the history
        // only.
        if(this.liveStatus != 3){
            loadWebSocket();
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer; for example, 10 dp at density 3.0
     * gives 30.5, which becomes 30.
     */
    public int dip2px(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    //对Vpgager进行动作控制
    private void loadViewPagerAction(){
        // The adapter serves pages straight from the fragments list, so the list must be filled
        // before this runs.
        this.viewPager.setAdapter(new FragmentStatePagerAdapter(this.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The underline moves at one fifth of the page scroll. For example, at position 1
                // with a 540-pixel offset and a 216-pixel tab it sits at 216 + 540 / 5 = 324
                // (integer division).
                float tagerX = line_width * position + positionOffsetPixels / fragments.size();
                ViewPropertyAnimator.animate(line).translationX(tagerX).setDuration(0);
            }

            @Override
            public void onPageSelected(int position) {
                changeState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tab clicks jump without animation and set isInteract for the two message tabs; the
        // page change then triggers changeState, which styles the tabs.
        this.ideaTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isInteract = false;
                viewPager.setCurrentItem(0, false);
            }
        });

        this.interTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isInteract = true;
                viewPager.setCurrentItem(1, false);
            }
        });

        this.moreTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(2, false);
            }
        });

        this.giftTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(3, false);
            }
        });

        this.teacherTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewPager.setCurrentItem(4, false);
            }
        });
    }

    /**
     * Returns every tab to the default color and normal scale, then highlights the selected tab.
     * It also calls setViewImg on the message fragment that is not being shown: the other one for
     * pages 0 and 1, and the last-used one for pages 2 to 4.
     */
    private void changeState(int position) {
        this.hideSoftKeyboard();
        this.ideaTab.setTextColor(this.getResources().getColor(R.color.font_444444));
        this.interTab.setTextColor(this.getResources().getColor(R.color.font_444444));
        this.giftTab.setTextColor(this.getResources().getColor(R.color.font_444444));
        this.moreTab.setTextColor(this.getResources().getColor(R.color.font_444444));
        this.teacherTab.setTextColor(this.getResources().getColor(R.color.font_444444));

        ViewPropertyAnimator.animate(this.ideaTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
        ViewPropertyAnimator.animate(this.interTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
        ViewPropertyAnimator.animate(this.giftTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
        ViewPropertyAnimator.animate(this.moreTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
        ViewPropertyAnimator.animate(this.teacherTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
        // The cases must match the order of the fragments list.
        switch (position) {
            case 0:
                this.msgInteraction.setViewImg();
                this.isInteract = false;
                this.ideaTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(this.ideaTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
                break;
            case 1:
                this.msgViewpoint.setViewImg();
                this.isInteract = true;
                this.interTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(this.interTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
                break;
            case 2:
                if (this.isInteract) {
                    this.msgInteraction.setViewImg();
                } else {
                    this.msgViewpoint.setViewImg();
                }

                this.moreTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(this.moreTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
                break;
            case 3:
                if (this.isInteract) {
                    this.msgInteraction.setViewImg();
                } else {
                    this.msgViewpoint.setViewImg();
                }

                this.giftTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(this.giftTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
                break;
            case 4:
                if (this.isInteract) {
                    this.msgInteraction.setViewImg();
                } else {
                    this.msgViewpoint.setViewImg();
                }

                this.teacherTab.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(this.teacherTab).scaleX(1.00f).scaleY(1.00f).setDuration(200);
                break;
        }

    }

    //获取socket链接
    private String getSocketUrl(){
        // Uses the larger of the two fragments' highest sequence numbers, so the socket URL
        // carries the newest message position seen in either list.
        int vSn = this.msgViewpoint.getMaxSn();
        int iSn = this.msgInteraction.getMaxSn();
        int maxSn = vSn > iSn ? vSn:iSn;
        String socketUrl = "wss://im.chat-api.example/ws?u="+this.userid+"&l="+this.teacherId+"&sn="+maxSn;
        return socketUrl;
    }

    /**
     * Connects with the current user, teacher and sequence number. Each text frame is handled as
     * one message object. Closing or a WebSocketException falls back to polling, but a malformed
     * URI is only logged and starts neither channel.
     */
    private void loadWebSocket(){
        try {
            mConnection.connect(new URI(getSocketUrl()), new WebSocket.WebSocketConnectionObserver() {
                @Override
                public void onOpen() {
                    // A successful open marks the socket as the active channel; no poll is
                    // scheduled until it closes.
                    communicationType = 1;
                }

                @Override
                public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
                    // 连接关闭或连不上时改为轮询
                    pollingWebData();
                }

                @Override
                public void onTextMessage(String payload) {
                    // true tells parsingMessage that the payload is a single message, not a
                    // wrapped array.
                    parsingMessage(payload, true);
                }

                @Override
                public void onRawTextMessage(byte[] payload) {
                }

                @Override
                public void onBinaryMessage(byte[] payload) {
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (WebSocketException e) {
            pollingWebData();
        }
    }

    //聊天消息轮询
    private void pollingWebData(){
        // After onDestroy, no new poll is scheduled, even if a socket close arrives late.
        if(this.isClosed){
            return;
        }
        // The handler and runnable are built once and reused, so onDestroy can cancel the same
        // runnable.
        if(this.handler == null){
            this.handler = new Handler();
            this.runnable = new Runnable() {
                @Override
                public void run(){
                    loadPollingData();
                }
            };

        }

        // Each call schedules exactly one poll 5 seconds later; the loop continues only through
        // loadPollingData's callbacks.
        this.handler.postDelayed(runnable,this.delayMillis);
    }

    //获取轮询数据信息
    private void loadPollingData(){
        // Polls for messages after the newest sequence number in either list (max + 1). After
        // parsing, it either tries the socket again or schedules the next poll; a failed poll
        // reschedules through pollingWebData.
        this.communicationType = 2;
        int vSn = this.msgViewpoint.getMaxSn();
        int iSn = this.msgInteraction.getMaxSn();
        int maxSn = vSn > iSn ? vSn:iSn;

        RequestParams params = new RequestParams();
        params.put("sn", maxSn + 1);
        params.put("u", this.userid);
        params.put("l", this.teacherId);
        HttpClientHelper.get("https://im.chat-api.example/lp", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int assertType, Header[] headers, byte[] responseBody) {
                // The response can arrive after destroy, so it is dropped rather than rescheduling
                // anything.
                if(isClosed){
                    return;
                }
                Log.d("LiveRoom", "----------------loadPollingData------------------");
                String rdata = new String(responseBody);
                parsingMessage(rdata,false);
                // Counting from 0, counts 0 through 12 each try the socket, which makes 13
                // attempts, one per successful poll. Later attempts happen only when the count is
                // a multiple of 120 (120, 240 and so on), roughly every ten minutes at five
                // seconds a poll. A failed attempt returns here through onClose.
                if(bindingCount <= 12){ //前12次轮询后都重新尝试连接
                    bindingCount++;
                    handler.removeCallbacks(runnable);
                    loadWebSocket();
                }else if(bindingCount%120 == 0){ //如果超过12次就120*5秒重新连接
                    bindingCount++;
                    handler.removeCallbacks(runnable);
                    loadWebSocket();
                }else{
                    bindingCount++;
                    handler.postDelayed(runnable,delayMillis);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed poll waits another 5 seconds and does not advance bindingCount.
                pollingWebData();
            }
        });

    }

    //解析聊天消息
    private void parsingMessage(String data, boolean isWs){
        // A poll response wraps an array under data, while a socket frame is one message. A
        // missing data field, or one whose text is "null", adds nothing, and an unparseable
        // payload is ignored.
        Map<String, Object> info = HttpUtils.getMapDataForJson(data);
        if(info != null){
            if(!isWs){
                if(info.get("data") != null && !info.get("data").toString().equals("null")){
                    List<Map<String,Object>> dataArr = HttpUtils.getDataForJson(info.get("data").toString());
                    if (dataArr != null){
                        for (int i = 0; i< dataArr.size(); i++){
                            loadMessageData(dataArr.get(i));
                        }
                    }
                }
            }else{
                loadMessageData(info);
            }
        }
    }

    //消息加载到数据中
    private void loadMessageData(Map<String, Object> data){
        // Every message must carry cmd, or toString throws. Only s messages are added: type 40
        // goes to the interaction list and any other type to the viewpoint list. d messages and
        // unknown commands are ignored.
        switch (data.get("cmd").toString()){
            case "s":
                if(Integer.parseInt(data.get("type").toString()) == 40){
                    this.msgInteraction.addItem(data);
                }else{
                    this.msgViewpoint.addItem(data);
                }
                break;
            case "d":
                break;
        }
    }

    /**
     * Does nothing when no view has focus, because there is no window token to hide the keyboard
     * from.
     */
    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Result code 40 reloads the stored user, rebuilds the whole room with the new identity, and
     * refreshes the main activity's user state and unread count. It restarts the main activity's
     * MQTT client only when a user is now logged in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == 40){
            int userid = this.userid;
            this.loadUserInfo();
            this.hideSoftKeyboard();
            this.loadDataView();

            App app = (App)this.getApplicationContext();
            app.mainActivity.userid = this.userid;
            app.mainActivity.user.setUserInfoView();
            app.mainActivity.closeMqttCallback();
            app.mainActivity.getUnreadCount();
            if(this.userid > 0){
                app.mainActivity.stratMqttClient();
            }
        }

        // Every result is then forwarded to whichever message fragment was last shown.
        if(this.isInteract){
            this.msgInteraction.onActivityResult(requestCode,resultCode,data);
        }else{
            this.msgViewpoint.onActivityResult(requestCode,resultCode,data);
        }
    }

}
