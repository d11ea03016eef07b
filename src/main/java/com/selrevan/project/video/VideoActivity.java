/*
 * Plays one host's live video stream and runs the viewer room around it: interaction messages,
 * opinions, gifts and a danmaku overlay. onCreate builds the player and views, picks a layout from
 * the current orientation, then requests the live detail. That response starts playback, fills the
 * header, seeds the opinion list and opens the WebSocket. Pushed messages flow through messageData
 * into loadGiftOrInteraction and interactionItem, or into the opinion adapter; in the portrait
 * layout their text is also sent to the DanmakuView. Gift selection lives in shared fields read by
 * postSendGiftBut, which logs the user in, pays with coins, or opens the pay screen and handles
 * its result in onActivityResult.
 */
package com.selrevan.project.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.article.HisArticleActivity;
import com.selrevan.project.extension.DialogMessage;
import com.selrevan.project.extension.Displayer;
import com.selrevan.project.extension.EmotsLayout;
import com.selrevan.project.extension.NoScroolGridView;
import com.selrevan.project.extension.RoomMessageView;
import com.selrevan.project.extension.SmartScrollView;
import com.selrevan.project.extension.VideoDialog;
import com.selrevan.project.extension.VideoGiftListView;
import com.selrevan.project.extension.VideoLoadingView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.GridViewPagerAdapter;
import com.selrevan.project.item_adapter.RoomItemAdapter;
import com.selrevan.project.item_adapter.RoomItemHolder;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.live.LiveHistoryActivity;
import com.selrevan.project.live.LiveReferenceActivity;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.main.App;
import com.selrevan.project.pay.PayGiftActivity;
import com.selrevan.project.utils.DateTimeUtils;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.utils.WebSocket;
import com.selrevan.project.widget.DisplayUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all view references are fields bound in loadView, so any method that touches layouts
 * assumes loadView has already run from onCreate.
 */
public class VideoActivity extends Activity {
    private FrameLayout videoLayout;//视频布局
    private String videoUrl;//视频地址
    private FrameLayout menuLayout;//菜单布局
    private LinearLayout countentLayout;//文本编辑布局
    private FrameLayout giftViewLayout;//礼物布局
    private EditText contentText;//文本编辑器
    private ImageLoader imageLoader;//自定义加载图片
    private EmotsLayout emotsLayout;//表情布局
    private DisplayImageOptions options;//标准图片加载方式
    private DisplayImageOptions optionsDisplayer;//自定义图片加载方式
    /**
     * Scroll container for the interactiveLayout rows; setLandscapeContentView shows it and
     * setPortraitContentView hides it.
     */
    private SmartScrollView interactionListView;
    private RoomMessageView messageView;
    private PLVideoView mVideoView;
    private VideoLoadingView loadingView;
    /**
     * Auth key from stored user info; every authenticated request combines it with userId through
     * UserInfoUtils.createUserToken.
     */
    private String token;
    /**
     * Result of ScreenOrient: 1 while the configuration is portrait, 2 otherwise. onPause and
     * onResume pause or resume danmaku only when it is 1.
     */
    private int type = 0;
    private int count = 0;
    /**
     * Requested orientation captured in onCreate and reapplied at the end of
     * onConfigurationChanged.
     */
    private int orientType;//设置有空重力感应标识
    private VideoGiftListView giftListLayout; //礼物数据列表
    /**
     * Coin balance shown in the account text; compared with giftPrice in postSendGiftBut and
     * reloaded by getUserAccountData after a purchase.
     */
    private int userAccount = 0;//用户余额
    public boolean isLoad = false;
    /**
     * Set by the DanmakuView prepared callback and cleared in onDestroy; setPortraitContentView
     * prepares the danmaku view only while it is false.
     */
    public boolean showDanmaku = false;

    /**
     * Visible only in the portrait layout; released and set to null in onDestroy.
     */
    private DanmakuView danmakuView;//弹幕控件
    /**
     * Returns an empty collection, so the danmaku view starts with nothing queued and every item
     * comes from addDanmaku at runtime.
     */
    private BaseDanmakuParser parser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };
    private LinearLayout windowLayout;//全屏布局控件
    private RoomItemAdapter<Map<String, Object>> itemAdapterOpinion;
    private ArrayList<Map<String, Object>> opinionData;
    private LinearLayout opinionLayout;
    private FrameLayout msgoremotLayout;
    private FrameLayout msgormenuLayout;
    private FrameLayout msgLayout;
    private DanmakuContext danmakuContext;
    private PullToRefreshListView listOpinion;
    private String userSummary;//主播描述
    private String userNickname;//主播昵称
    private String userHeadimg;//主播头像
    /**
     * 1 when the live detail reports adviser_auth true, else 0; the opinion button shows the input
     * row only for 1.
     */
    private int identity = 0;
    /**
     * Parallel record of the rows in interactiveLayout, oldest first; loadGiftOrInteraction uses
     * each entry's sn to find the row to drop when trimming.
     */
    private ArrayList<Map<String, Object>> interactionData;
    private LinearLayout viewLayout;
    private CommonAdapter<Map<String, Object>> interactionAdapter;

    private LinearLayout interactiveLayout;

    /**
     * Maps player error codes to UI. Three codes show the retry prompt through setRefreshVideo,
     * one shows the stream-ended dialog, and any other code shows a generic error dialog.
     * Returning true marks every error as handled.
     */
    private final PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            Log.e("LiveApp", "Error happened, errorCode = " + errorCode);
            switch (errorCode) {
                case -5:
                    setRefreshVideo("视频获取失败");
                    break;
                case -110:
                    setRefreshVideo("视频获取失败");
                    break;
                case -2002:
                    setRefreshVideo("视频获取失败");
                    break;
                case -2001:
                    videoDialogError("直播结束了");
                    break;
                default:
                    videoDialogError("直播错误");
                    break;
            }
            return true;
        }
    };

    /**
     * 弹幕视图填充
     */
    private BaseCacheStuffer.Proxy mCacheStufferAdapter = new BaseCacheStuffer.Proxy() {

        // Neither callback changes the danmaku or its cache, so spanned text is drawn exactly as
        // built by createSpannable or Html.fromHtml.
        @Override
        public void prepareDrawing(final BaseDanmaku danmaku, boolean fromWorkerThread) {
            if (danmaku.text instanceof Spanned) { // 根据你的条件检查是否需要需要更新缓存
            }
        }

        @Override
        public void releaseResource(BaseDanmaku danmaku) {
        }
    };

    /**
     * 根据文本返回指定的IMG地址
     *
     * @param text
     * @return
     */
    private String regularImgUrl(String text) {
        // Finds the first http or https run without whitespace that ends in jpg, gif, png or jpeg.
        // Because [^\s]* is greedy, the match extends to the last such suffix before the next
        // space. Returns null when nothing matches.
        Pattern pattern = Pattern.compile("(https|http):\\/\\/[^\\s]*\\.(jpg|gif|png|jpeg)");
        Matcher matcher = pattern.matcher(text);
        String imgUrl = null;
        if (matcher.find()) {
            imgUrl = matcher.group(0);
        }
        return imgUrl;
    }
//============================================================礼物模块数据声明===================================================

    private LinearLayout giftPageView;//礼物页码
    /**
     * Tick view of the currently selected gift, whichever gift layout it came from; hidden and
     * replaced when another gift is picked.
     */
    private ImageView itemGiftView = null; //礼物实体
    /**
     * Each gift layout is built only once; these flags record whether the landscape and portrait
     * versions exist.
     */
    private boolean isLoadLandscape = false; //判断是否加载横屏礼物
    private boolean isLoadPortrait = false; //判断是否加载竖屏礼物
    /**
     * True once opinions have been loaded or requested; it stops the opinion button from fetching
     * them again.
     */
    private boolean isOpinionView = false;//意见数据是否添加
    /**
     * Null until the gift button is first pressed. setGiftLayout then installs an empty list and
     * getGiftData fills it in place, so both gift layouts read the same list.
     */
    private List<Map<String, Object>> giftList = null;
    /**
     * Selected gift id, 0 when none; giftName and giftPrice are always set and cleared together
     * with it.
     */
    private int giftId = 0;
    private int giftPrice = 0;
    private int giftCount = 0;//礼物数据分页数量
    private int giftIndex = 0;//当前选中的礼物页
    /**
     * Index of the dot currently highlighted, so onPageSelected can reset that dot before lighting
     * the new one.
     */
    private int giftPosition = 0;//滑动时的礼物位置
    /**
     * A quarter of the screen width, one grid column; set in loadLandscapeGiftLayout before any
     * grid item is bound.
     */
    private int itemWidth = 0;
    private String giftName;
    /**
     * Replaced by the live detail's equipment field. A value of 1 changes the message-area height,
     * video padding and panel backgrounds in the landscape layout.
     */
    private int videoType = 1;//视频类型 默认1为横屏视频
    /**
     * Starts at 150 and is converted as dp in the non-1 branches. For videoType 1,
     * loadVideoHeadView overwrites it with a pixel value, and setLandscapeContentView then uses
     * that value as pixels.
     */
    private int contentHeight = 150;//内容高度
    /**
     * Message area width in pixels; loadVideoHeadView replaces it with three quarters of the
     * screen width.
     */
    private int contentWidth = 250;//内容宽度

    /**
     * max_sn from the live detail; it serves as the opinion paging cursor when no opinions are
     * held.
     */
    private int messageMaxSn = 0;
    /**
     * Set to 1 by setLandscapeContentView and to 2 by setPortraitContentView; the gift, danmaku
     * and panel sizing code branches on it.
     */
    private int screenType = 1;//横屏1 竖屏2
    //============================================================id声明=====================================================
    private int userId = 0;//用户id
    /**
     * Host id from the launching intent's teacherId extra, 0 when absent; sent with every room
     * request.
     */
    private int teacherId = 0;//主播id
    /**
     * Records which button opened the input: 1 for the interaction button, 2 for the opinion
     * button. The send button posts an interaction only for 1.
     */
    private int messageButType = 0;//切换布局按钮标识

    /**
     * 重写生命周期
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video);
        teacherId = getIntent().getIntExtra("teacherId", 0);
        // Saved before any layout change, so onConfigurationChanged can restore it.
        orientType = getRequestedOrientation();
        // Reads token, userId and balance. A guest keeps userId 0, which later routes the send and
        // gift buttons to login.
        loadUserInfo();
        // Gift images use one placeholder for the loading, empty and failed states, and are cached
        // in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.live_gift_img_n)
                .showImageForEmptyUri(R.mipmap.live_gift_img_n)
                .showImageOnFail(R.mipmap.live_gift_img_n)
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        // Head images fall back to a default picture on empty or failed loads, are cached in
        // memory only, and are drawn through Displayer(0).
        optionsDisplayer = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true).displayer(new Displayer(0)).build();
        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, yet it is initialised here on each creation of
        // this activity.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        LinearLayout layout = (LinearLayout) findViewById(R.id.video_content_view);
        layout.setBackgroundColor(Color.parseColor("#000000"));
        isLoad = true;
        danmakuView = (DanmakuView) findViewById(R.id.dv_video_danmaku_view);
        videoLayout = (FrameLayout) findViewById(R.id.ll_video_content_view);
        // The player must exist before loadView, which attaches a click listener to mVideoView.
        loadVideoView();
        // loadView binds every layout field and builds the opinion list and adapter; windowClick,
        // the layout setters and loadVideoHeadView below all depend on those fields.
        loadView();//加载布局
        // ScreenOrient gives 1 for a portrait configuration and 2 otherwise; here 2 selects
        // setPortraitContentView and 1 selects setLandscapeContentView.
        type = ScreenOrient();
        windowClick();
        if (type == 2) {
            setPortraitContentView();//设置为竖屏
        } else if (type == 1) {
            setLandscapeContentView();//设置为横屏
        }
        // Runs last because its asynchronous response starts playback, fills the header and
        // opinion adapter, and opens the WebSocket, all of which need the views set up above.
        loadLiveData();//加载直播数据
    }

    private void loadUserInfo() {
        // A JSONException partway through leaves the fields already read set and the rest
        // unchanged; a null user info leaves all three fields at their previous values.
        try {
            JSONObject userinfo = UserInfoUtils.getUserInfo(VideoActivity.this, "UserInfo");
            if (userinfo != null) {
                Log.d("LiveApp", "user info loaded");
                token = userinfo.getString("auth_key");
                userId = userinfo.getInt("user_id");
                userAccount = userinfo.getInt("money");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadVideoView() {
        mVideoView = (PLVideoView) findViewById(R.id.video_view);
        // 直播播放参数
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 1);
        options.setInteger("timeout", 10 * 1000);
        options.setInteger("get-av-frame-timeout", 10 * 1000);
        options.setInteger("live-streaming", 1);
        options.setInteger("delay-optimization", 1);
        options.setInteger("cache-buffer-duration", 2000);
        options.setInteger("max-cache-buffer-duration", 4000);
        mVideoView.setAVOptions(options);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setDisplayAspectRatio(1);
    }

    /**
     * 设置刷新视频
     *
     * @param content
     */
    public void setRefreshVideo(final String content) {
        // Posted through loadingView, so the prompt is changed from the view's UI message queue
        // rather than directly from the error callback.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setLoadingTitle(content);
                // The retry handler restarts playback only if loadVideoHeadView has already stored
                // a URL; with no URL the loading view stays shown.
                loadingView.setOnRefreshVideo(new VideoLoadingView.IRefreshListener() {
                    @Override
                    public void onRefreshVideo() {
                        loadingView.shouLoadimg();
                        if (null != videoUrl) {
                            mVideoView.setVideoPath(videoUrl);
                            mVideoView.start();
                            loadingView.hideLoadimg();
                        }
                    }
                });
                loadingView.shouLoadimg();
                loadingView.loadingNetwork();
            }
        });
    }

    /**
     * 判断横竖屏
     */
    public int ScreenOrient() {
        Configuration configuration = this.getResources().getConfiguration();
        int orientation = configuration.orientation;
        // Any orientation value other than portrait, including landscape and undefined, yields 2.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes type and collapses every panel through windowClick before swapping layouts,
        // so no keyboard, gift or opinion panel stays open at its size for the old layout.
        type = ScreenOrient();
        windowClick();
        if (type == 1) {
            setLandscapeContentView();//设置为横屏
        } else {
            setPortraitContentView();//设置为竖屏
        }
        // Puts back the orientation request saved in onCreate, so an orientation forced by the
        // screen button lasts only until this change has been handled.
        setRequestedOrientation(orientType);
    }

    /**
     * 横屏时的布局
     */
    private void setLandscapeContentView() {
        screenType = 1;
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_video_menu_view);
        layout.setOrientation(LinearLayout.HORIZONTAL);//水平显示
        FrameLayout layoutMsg = (FrameLayout) findViewById(R.id.ll_msg_content_view);
        int height;
        // Example: with videoType 1 and a contentHeight of 552 px from loadVideoHeadView, the box
        // is 612 px tall; otherwise the default 150 is converted as dp.
        if(videoType==1){
            height = contentHeight+60;
        }else{
            height = DisplayUtil.dip2px(this, contentHeight);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, height);
        // Leaves 50 dp under the message box for the menu bar.
        params.setMargins(0, 0, 0, DisplayUtil.dip2px(this, 50));//left、top、right、bottom
        layoutMsg.setLayoutParams(params);
        // In this layout messages show in the scroll list only. Danmaku already on screen are
        // removed and the view is paused until setPortraitContentView resumes it.
        danmakuView.setVisibility(View.GONE);
        interactionListView.setVisibility(View.VISIBLE);
        if (danmakuView != null && danmakuView.isPrepared()) {
            danmakuView.removeAllDanmakus(true);
            danmakuView.pause();
        }
        setVideoLayout(false);
        setContentViewBackground(false);
        // Hidden because the barrage toggle acts only when screenType is 2.
        barrageBut.setVisibility(View.GONE);
    }

    /**
     * 竖屏时的布局
     */
    private void setPortraitContentView() {
        screenType = 2;
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_video_menu_view);
        layout.setOrientation(LinearLayout.VERTICAL);//垂直显示
        layout.setGravity(Gravity.RIGHT);
        FrameLayout layoutMsg = (FrameLayout) findViewById(R.id.ll_msg_content_view);
        // A 125 dp strip across the bottom, inset 50 dp on the left, 60 dp on the right and 15 dp
        // from the bottom edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 125));
        params.setMargins(DisplayUtil.dip2px(this, 50), 0, DisplayUtil.dip2px(this, 60), DisplayUtil.dip2px(this, 15));//left、top、right、bottom
        params.gravity = Gravity.BOTTOM;
        layoutMsg.setLayoutParams(params);
        interactionListView.setVisibility(View.GONE);
        danmakuView.setVisibility(View.VISIBLE);
        // showDanmaku turns true only inside the prepared callback, so until that fires, each call
        // here prepares the danmaku view again.
        if (!showDanmaku) {
            loadDanmakuView();
        }
        // Resumes a view paused by the landscape layout or by the barrage button.
        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
            danmakuView.resume();
        }
        setVideoLayout(true);
        setContentViewBackground(true);
        barrageBut.setVisibility(View.VISIBLE);
    }

    /**
     * 设置视频界面布局
     *
     * @param isPortrait
     */
    private void setVideoLayout(boolean isPortrait) {
        // The portrait layout, and any landscape layout with videoType other than 1, fill the
        // parent with no padding. Landscape with videoType 1 wraps the video height and pushes it
        // 80 dp down.
        if (isPortrait) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            videoLayout.setPadding(0, 0, 0, 0);
            videoLayout.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params;
            if (videoType == 1) {
                params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                videoLayout.setPadding(0, DisplayUtil.dip2px(this, 80), 0, 0);
            } else {
                params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                videoLayout.setPadding(0, 0, 0, 0);
            }
            videoLayout.setLayoutParams(params);
        }
    }

    /**
     * 弹幕
     */
    private void loadDanmakuView() {

        // prepared() is the only callback that does anything: it records readiness in showDanmaku
        // and starts drawing. Until it fires, isPrepared() is false and the guarded pause and
        // resume calls elsewhere are skipped.
        danmakuView.setCallback(new master.flame.danmaku.controller.DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {
            }

            @Override
            public void drawingFinished() {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void prepared() {
                showDanmaku = true;
                danmakuView.start();
            }
        });
        danmakuContext = DanmakuContext.create();
        // 设置最大显示行数
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5); // 滚动弹幕最大显示5行
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, false);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, false);

        // Stroke style with width 3, no merging of duplicates, normal scroll speed and text scaled
        // by 1.1. SpannedCacheStuffer keeps the colour spans and the ImageSpan of the Spanned text
        // when drawing.
        danmakuContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3).setDuplicateMergingEnabled(false).setScrollSpeedFactor(1.0f)
                .setScaleTextSize(1.1f)
                .setCacheStuffer(new SpannedCacheStuffer(), mCacheStufferAdapter) // 图文混排使用SpannedCacheStuffer
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);
        danmakuContext.setSpecialDanmakuVisibility(true);
        // Preparation completes asynchronously; the prepared callback above then starts the view.
        danmakuView.prepare(parser, danmakuContext);

        danmakuView.enableDanmakuDrawingCache(true);

    }

    /**
     * A gift row needs its image first, so the row is built only inside onLoadingComplete. A
     * failed or cancelled load adds nothing to the list or the danmaku. Because loads finish at
     * different speeds, gift rows can land out of arrival order.
     */
    private void addShowTextAndImage(final LinearLayout layout, String url, final String userName, final String giftName, final String itemCount, final int snid) {
        imageLoader.loadImage("http://assets.example/gift/" + url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Drawable drawable = new BitmapDrawable(bitmap);
                // The gift image is drawn at 35 x 35 pixels inside the text line.
                drawable.setBounds(0, 0, 35, 35);
                //创建TextView控件
                TextView textView = new TextView(VideoActivity.this);
                //创建一个SpannableStringBuilder对象，等会要在图片和文字之间加点空格，看起来没那么挤
                SpannableStringBuilder builder = createSpannable("<font  color='#fe996e' >" + userName + " : </font>赠送给主播  <font  color='#f36575' >"
                        + giftName + " x " + itemCount + "</font>  ", drawable);
                textView.setTextSize(15);
                textView.setText(builder);
                textView.setLineSpacing(5, 1);
                textView.setShadowLayer(1, 0, 1, Color.BLACK);
                // The message sn becomes the view id; loadGiftOrInteraction uses it to find and
                // remove this row when trimming.
                textView.setId(snid);
                // In the portrait layout the same spanned text also becomes a danmaku timed at the
                // view's current time, so it enters at once; this branch does not consult
                // isDanmakuClose, while the text-message branch in interactionItem does.
                if (screenType == 2) {
                    BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(1);
                    drawable.setBounds(0, 0, 35, 35);
                    danmaku.text = builder;
                    danmaku.setTime(danmakuView.getCurrentTime());
                    danmaku.textSize = DisplayUtil.dip2px(VideoActivity.this, 12);
                    danmaku.textColor = Color.WHITE;
                    danmaku.textShadowColor = Color.TRANSPARENT;
                    danmakuView.addDanmaku(danmaku);
                }
                layout.addView(textView);
                // Posted so the scroll runs after the new row has been laid out and measured.
                if (isScrollBottom) {
                    interactionListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: content 900 px tall in a 400 px viewport scrolls to 500;
                            // content shorter than the viewport gives a negative value, which is
                            // clamped to 0.
                            int offset = layout.getMeasuredHeight() - interactionListView.getHeight();
                            if (offset > 0) {
                                offset = offset;
                            } else {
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
     * 创建图片加文字图文混排
     *
     * @param text
     * @param bitmap
     */
    private SpannableStringBuilder createSpannable(String text, Drawable bitmap) {
        // The placeholder only reserves characters for the ImageSpan. If the HTML renders to 20
        // characters, the span covers positions 20 to 26, so the image is drawn after the text in
        // place of the six placeholder characters.
        String dummyText = "bitmap";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ImageSpan span = new ImageSpan(bitmap, ImageSpan.ALIGN_BASELINE);
        // fromHtml turns the font tags into colour spans before the text is appended.
        Spanned sp = Html.fromHtml(text);
        int length = sp.length();
        builder.append(sp);
        builder.append(dummyText);
        builder.setSpan(span, length, length + dummyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Danmaku is paused here only when type is 1; the player is paused in every case and
        // started again in onResume.
        if (type == 1) {
            if (danmakuView != null && danmakuView.isPrepared()) {
                danmakuView.pause();
            }
        }
        if (null != mVideoView) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: danmaku resumes only for type 1, and only if it is prepared and paused.
        if (type == 1) {
            if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
                danmakuView.resume();
            }
        }
        if (null != mVideoView) {
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the danmaku view and sets it to null, so later code that checks danmakuView for
        // null skips it. Playback stops, and the WebSocket closes if one was opened.
        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
            showDanmaku = false;
        }
        if (null != mVideoView) {
            mVideoView.stopPlayback();
        }
        if (webSocketConn != null) {
            webSocketConn.close();
        }
    }

    /**
     * Created in loadVideoHeadView; after a login, onActivityResult closes it and a new one is
     * created.
     */
    private WebSocket webSocketConn;
    private ImageView barrageBut;//弹幕按钮
    private ImageView interactionBut;//切换布局
    private ImageView opinionBut;//切换布局


    /**
     * 加载布局
     */
    private void loadView() {
        menuLayout = (FrameLayout) findViewById(R.id.fl_menu_view);
        countentLayout = (LinearLayout) findViewById(R.id.ll_msg_view);
        msgoremotLayout = (FrameLayout) findViewById(R.id.fl_MsgOrEmot_view);
        interactionBut = (ImageView) findViewById(R.id.iv_teacher_msg_but);
        viewLayout = (LinearLayout) findViewById(R.id.ll_operate_but_view);
        opinionLayout = (LinearLayout) findViewById(R.id.lv_opinion_list_view);
        msgormenuLayout = (FrameLayout) findViewById(R.id.msg_or_menu_view);
        msgLayout = (FrameLayout) findViewById(R.id.ll_msg_content_view);
        giftViewLayout = (FrameLayout) findViewById(R.id.fl_gift_view);
        contentText = (EditText) findViewById(R.id.et_video_message_content);//评论编辑器
        emotsLayout = (EmotsLayout) findViewById(R.id.ll_video_emot_view);//表情框
        // The emoji picker writes into the comment editor.
        emotsLayout.setEditText(contentText);
        giftListLayout = (VideoGiftListView) findViewById(R.id.gift_show_list_view);
        loadingView = (VideoLoadingView) findViewById(R.id.vlv_loading_view);
        barrageBut = (ImageView) findViewById(R.id.tv_barrage_but);
        interactiveLayout = (LinearLayout) findViewById(R.id.lv_video_list_countent_view);
        // Tapping the editor closes the emoji panel if it is open.
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emotsLayout.getVisibility() == View.VISIBLE) {
                    emotsLayout.setVisibility(View.GONE);
                }
            }
        });
        // Interaction button: clears the message box margins, marks the input for interactions,
        // switches the window to resize for the keyboard, and swaps the menu for the input row.
        interactionBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) msgLayout.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                msgLayout.setLayoutParams(params);
                messageButType = 1;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                menuLayout.setVisibility(View.GONE);
                countentLayout.setVisibility(View.VISIBLE);
                msgoremotLayout.setVisibility(View.GONE);
            }
        });
        windowLayout = (LinearLayout) findViewById(R.id.video_content_view);
        // The barrage toggle acts only when screenType is 2. The icon changes on every tap, but
        // isDanmakuClose flips only when the view is prepared and, for reopening, also paused.
        barrageBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (screenType == 2) {
                    if (!isDanmakuClose) {
                        barrageBut.setImageResource(R.mipmap.tan_icon);
                        if (danmakuView != null && danmakuView.isPrepared()) {
                            isDanmakuClose = true;
                            danmakuView.clearDanmakusOnScreen();
                            danmakuView.pause();
                        }
                    } else {
                        barrageBut.setImageResource(R.mipmap.tan_icon_h);
                        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
                            isDanmakuClose = false;
                            danmakuView.resume();
                        }
                    }
                }
            }
        });
        opinionBut = (ImageView) findViewById(R.id.tv_opinions_but);
        // Taps on the background, the video, the message area and the danmaku all reset the panels
        // through windowClick.
        windowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windowClick();
            }
        });
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windowClick();
            }
        });
        msgormenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windowClick();
            }
        });
        danmakuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windowClick();
            }
        });
        // These empty listeners make the gift, input and emoji panels consume taps, so the taps do
        // not reach the background and close the panels through windowClick.
        giftViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        countentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        msgoremotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Opinion button: uses pan instead of resize, shows the input row only when identity > 0,
        // and sets the list height to 267 dp in the landscape layout or 178 dp in the portrait
        // layout. The first opening fetches opinions unless the live detail already supplied them.
        opinionBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageButType = 2;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                menuLayout.setVisibility(View.GONE);
                msgormenuLayout.setVisibility(View.GONE);
                if (identity > 0) {
                    countentLayout.setVisibility(View.VISIBLE);
                } else {
                    countentLayout.setVisibility(View.GONE);
                }
                msgoremotLayout.setVisibility(View.VISIBLE);
                opinionLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = opinionLayout.getLayoutParams();
                if (screenType == 1) {
                    params.height = DisplayUtil.dip2px(VideoActivity.this, 267.0f);
                } else {
                    params.height = DisplayUtil.dip2px(VideoActivity.this, 178.0f);
                }
                opinionLayout.setLayoutParams(params);
                if (!isOpinionView) {
                    loadUpOpinionItemData();
                }
            }
        });
        findViewById(R.id.iv_video_back_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Gift button: the landscape layout uses the paged grid and the portrait layout the
        // horizontal strip. setGiftLayout builds each once, downloading the gift list first if
        // needed.
        findViewById(R.id.iv_gift_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewLayout.setVisibility(View.GONE);
                giftViewLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = giftViewLayout.getLayoutParams();
                if (screenType == 1) {
                    params.height = DisplayUtil.dip2px(VideoActivity.this, 233.0f);
                    findViewById(R.id.ll_gift_longitudinal_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.hsv_gift_transverse_view).setVisibility(View.GONE);
                    giftViewLayout.setLayoutParams(params);
                } else {
                    params.height = DisplayUtil.dip2px(VideoActivity.this, 139.0f);
                    findViewById(R.id.ll_gift_longitudinal_view).setVisibility(View.GONE);
                    findViewById(R.id.hsv_gift_transverse_view).setVisibility(View.VISIBLE);
                    giftViewLayout.setLayoutParams(params);
                }
                setGiftLayout();
            }
        });
        // Flips the requested orientation; onConfigurationChanged later restores orientType.
        findViewById(R.id.iv_screen_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration configuration = getResources().getConfiguration();
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        View view = findViewById(R.id.v_gift_content_view);
        view.setBackgroundColor(Color.parseColor("#000000"));
        view.setAlpha(0.7f);

        // Hides the keyboard before toggling the emoji panel inside the shared panel container.
        findViewById(R.id.iv_emots_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                msgoremotLayout.setVisibility(View.VISIBLE);
                if (emotsLayout.getVisibility() == View.GONE) {
                    emotsLayout.setVisibility(View.VISIBLE);
                } else {
                    emotsLayout.setVisibility(View.GONE);
                }
            }
        });
        interactionListView = (SmartScrollView) findViewById(R.id.lv_video_list_view);
        interactionListView.setScanScrollChangedListener(new SmartScrollView.ISmartScrollChangedListener() {
            @Override
            public void onScrolledToBottom() {

            }

            @Override
            public void onScrolledToTop() {

            }
        });
        // Guests go to login with request code 40; otherwise messageButType 1 posts an interaction
        // and any other value posts an opinion.
        Button sendButton = (Button) findViewById(R.id.but_video_send_msg);//提交数据
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == 0) {
                    Intent intent = new Intent(VideoActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 40);
                } else {
                    if (messageButType == 1) {
                        postSendInteractionData();
                    } else {
                        postSendMessageData();
                    }
                }
            }
        });
        findViewById(R.id.send_gift_live_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postSendGiftBut();
            }
        });
        findViewById(R.id.iv_video_head_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSummaryDialog();
            }
        });
        // Creates messageView and interactionData, then the opinion list and adapter. Both must
        // exist before any WebSocket message or live detail arrives.
        loadInteraction();
        loadOpinions();
    }

    /**
     * Returns the screen to its idle state: keyboard hidden, menu, action buttons and message area
     * visible, and the input, emoji, opinion and gift panels hidden. Each step checks visibility
     * first, so repeated calls change nothing further.
     */
    public void windowClick() {
        hideSoftKeyboard();
        if (menuLayout.getVisibility() == View.GONE) {
            menuLayout.setVisibility(View.VISIBLE);
        }
        if (countentLayout.getVisibility() == View.VISIBLE) {
            countentLayout.setVisibility(View.GONE);
        }
        if (msgoremotLayout.getVisibility() == View.VISIBLE) {
            msgoremotLayout.setVisibility(View.GONE);
            emotsLayout.setVisibility(View.GONE);
            opinionLayout.setVisibility(View.GONE);
        }
        if (msgormenuLayout.getVisibility() == View.GONE) {
            msgormenuLayout.setVisibility(View.VISIBLE);
        }
        if (viewLayout.getVisibility() == View.GONE) {
            viewLayout.setVisibility(View.VISIBLE);
        }
        if (giftViewLayout.getVisibility() == View.VISIBLE) {
            giftViewLayout.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) msgLayout.getLayoutParams();
        // The 50 here is raw pixels, unlike the dp margins in the layout setters; the interaction
        // button sets this margin to 0 while typing.
        params.setMargins(0, 0, 0, 50);
        msgLayout.setLayoutParams(params);
    }

    /**
     * Toast 显示信息
     *
     * @param content
     */
    public void showToast(String content) {
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 设置礼物布局
     */
    public void setGiftLayout() {
        //设置礼物数据
        if (giftList != null && giftList.size() > 0) {
            // Each layout is built only once, guarded by isLoadLandscape or isLoadPortrait; later
            // taps just show the existing views.
            if (screenType == 1) {
                if (!isLoadLandscape) {
                    loadLandscapeGiftLayout();
                }
            } else if (screenType == 2) {
                if (!isLoadPortrait) {
                    loadPortraitGiftLayout();
                }
            }
        } else {
            // First call: an empty list is installed before the request, so getGiftData can fill
            // it in place and call back here once data arrives. An empty response leaves the list
            // empty, and the next tap requests again.
            giftList = new ArrayList<Map<String, Object>>();
            getGiftData();
        }
    }

    /**
     * 加载横屏礼物数据
     */
    private void loadLandscapeGiftLayout() {

        if (giftList != null && giftList.size() > 0) {
            // The grid has four columns, so each cell is a quarter of the screen width.
            itemWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
            ArrayList<NoScroolGridView> giftPageList = new ArrayList<NoScroolGridView>();
            // Pages hold 8 gifts. size / 8 is integer division, so count is the number of full
            // pages and the loop runs count + 1 times. For 10 gifts it builds pages 0-7 and 8-9;
            // for 16 gifts the third slice is empty and is skipped.
            int count = (int) Math.ceil(giftList.size() / 8);
            double d = giftList.size() / 8;
            for (int i = 0; i <= count; i++) {
                int size = (i + 1) * 8;
                int cont = ((i + 1) - 1) * 8;
                if (cont > giftList.size()) {
                    return;
                }
                if (size > giftList.size()) {
                    size = giftList.size();
                }
                List<Map<String, Object>> list = giftList.subList(cont, size);
                if (list != null && list.size() > 0) {
                    giftPageList.add(loadGiftGridView(list));
                }
            }
            if (giftPageList != null && giftPageList.size() > 0) {
                giftCount = giftPageList.size();
                ViewPager vp = (ViewPager) findViewById(R.id.vp_gift_longitudinal_list);
                vp.setAdapter(new GridViewPagerAdapter(giftPageList));
                vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Moves the highlight from the dot at giftPosition to the dot for the new
                        // page.
                        giftIndex = position % giftCount;
                        giftPageView.getChildAt(giftPosition).setBackgroundResource(R.drawable.dot_normal_r);
                        giftPageView.getChildAt(giftIndex).setBackgroundResource(R.drawable.dot_focused);
                        giftPosition = giftIndex;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // Keeps every gift page alive, so a selection tick on a page that is off screen is
                // not destroyed with its view.
                vp.setOffscreenPageLimit(giftCount);
                loadGiftPageView(giftCount);
            }
            isLoadLandscape = true;
            return;
        }
    }

    /**
     * 加载横屏礼物布局
     *
     * @param list
     */
    private NoScroolGridView loadGiftGridView(final List<Map<String, Object>> list) {
        NoScroolGridView gridView = new NoScroolGridView(this);
        gridView.setNumColumns(4);
        LinearLayout.LayoutParams gridPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gridView.setLayoutParams(gridPar);
        gridView.setGravity(Gravity.CENTER);
        // Each cell shows the image, sized to the column width minus 20 px and 60 dp high, then
        // the name and the price with a coin suffix. The img, gift_name, price and gift_id keys
        // come from the gift API response.
        gridView.setAdapter(new CommonAdapter<Map<String, Object>>(this, list, R.layout.video_gift_portrait_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                ImageView img = (ImageView) helper.getView(R.id.iv_gift_img);
                ViewGroup.LayoutParams params = img.getLayoutParams();
                params.width = itemWidth - 20;
                params.height = DisplayUtil.dip2px(VideoActivity.this, 60);
                img.setLayoutParams(params);
                imageLoader.displayImage("http://assets.example/gift/" + item.get("img").toString(), img, options);
                helper.setText(R.id.iv_gift_name, item.get("gift_name").toString());
                helper.setText(R.id.iv_gift_price, item.get("price").toString() + "金币");
            }
        });
        gridView.setSelector(new BitmapDrawable());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = list.get(position);
                // Picking a different gift moves the tick and stores its id, name and price.
                // Tapping the selected gift again, or tapping while screenType is not 1, clears
                // the selection. The send button's background shows whether a gift is chosen.
                if (giftId != Integer.parseInt(item.get("gift_id").toString()) && screenType == 1) {
                    if (itemGiftView != null) {
                        itemGiftView.setVisibility(View.GONE);
                    }
                    itemGiftView = (ImageView) view.findViewById(R.id.iv_gift_setele_but);
                    itemGiftView.setVisibility(View.VISIBLE);
                    giftId = Integer.parseInt(item.get("gift_id").toString());
                    giftName = item.get("gift_name").toString();
                    giftPrice = Integer.parseInt(item.get("price").toString());
                    findViewById(R.id.send_gift_live_but).setBackgroundResource(R.drawable.live_gift_send_sheape_h);
                } else {
                    view.findViewById(R.id.iv_gift_setele_but).setVisibility(View.GONE);
                    giftId = 0;
                    giftName = "";
                    giftPrice = 0;
                    itemGiftView = null;
                    findViewById(R.id.send_gift_live_but).setBackgroundResource(R.drawable.live_gift_send_sheape);
                }
            }
        });
        return gridView;
    }

    /**
     * 加载礼物GridViewPager导航栏
     *
     * @param count
     */
    private void loadGiftPageView(int count) {
        // Appends one dot per page, with the first one highlighted. Nothing is removed first, so a
        // single call is assumed, which isLoadLandscape ensures.
        giftPageView = (LinearLayout) findViewById(R.id.ll_gift_longitudinal_point);
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                giftPageView.addView(setDaoHangText(R.drawable.dot_focused));
            } else {
                giftPageView.addView(setDaoHangText(R.drawable.dot_normal_r));
            }
        }
    }

    /**
     * 设置ViewPager导航栏灰色点
     *
     * @param id
     * @return
     */
    private View setDaoHangText(int id) {
        View text = new View(this);
        // A 7 dp square dot with an 8 dp gap on its left.
        LinearLayout.LayoutParams Viewpar = new LinearLayout.LayoutParams(DisplayUtil.dip2px(this, 7), DisplayUtil.dip2px(this, 7));
        Viewpar.setMargins(DisplayUtil.dip2px(this, 8), 0, 0, 0);
        text.setLayoutParams(Viewpar);
        text.setBackgroundResource(id);
        return text;
    }

    /**
     * 加载竖屏礼物数据
     */
    private void loadPortraitGiftLayout() {
        if (giftList != null && giftList.size() > 0) {
            // Fixed 93.5 dp square cells in a horizontal strip; the strip is cleared first, so a
            // rebuild does not duplicate items.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dip2px(this, 93.5f), DisplayUtil.dip2px(this, 93.5f));
            layoutParams.setMargins(0, 0, 0, 0);
            LinearLayout layout = (LinearLayout) findViewById(R.id.ll_gift_transverse_list);
            layout.removeAllViews();
            for (final Map<String, Object> item : giftList) {
                final View view = LayoutInflater.from(this).inflate(R.layout.video_gift_portrait_item, null);
                view.setLayoutParams(layoutParams);
                final ImageView imageView = (ImageView) view.findViewById(R.id.iv_gift_img);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same selection rules as the grid, except that selecting requires
                        // screenType 2.
                        if (giftId != Integer.parseInt(item.get("gift_id").toString()) && screenType == 2) {
                            if (itemGiftView != null) {
                                itemGiftView.setVisibility(View.GONE);
                            }
                            itemGiftView = (ImageView) view.findViewById(R.id.iv_gift_setele_but);
                            itemGiftView.setVisibility(View.VISIBLE);
                            giftId = Integer.parseInt(item.get("gift_id").toString());
                            giftName = item.get("gift_name").toString();
                            giftPrice = Integer.parseInt(item.get("price").toString());
                            findViewById(R.id.send_gift_live_but).setBackgroundResource(R.drawable.live_gift_send_sheape_h);
                        } else {
                            view.findViewById(R.id.iv_gift_setele_but).setVisibility(View.GONE);
                            giftId = 0;
                            giftName = "";
                            giftPrice = 0;
                            itemGiftView = null;
                            findViewById(R.id.send_gift_live_but).setBackgroundResource(R.drawable.live_gift_send_sheape);
                        }
                    }
                });
                TextView name = (TextView) view.findViewById(R.id.iv_gift_name);
                name.setText(item.get("gift_name").toString());
                TextView price = (TextView) view.findViewById(R.id.iv_gift_price);
                price.setText(item.get("price").toString() + "金币");
                imageLoader.displayImage("http://assets.example/gift/" + item.get("img").toString(), imageView, options);
                layout.addView(view);
            }
            isLoadPortrait = true;
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 获取所有礼物数据
     */
    public void getGiftData() {
        HttpClientHelper.get("https://api.example/gift", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The body is decoded with the platform default charset.
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Any nonzero status counts as success here. Status 0 or a JSON error leaves
                    // the list empty.
                    if (states != 0) {
                        giftList.clear();
                        giftList.addAll(HttpUtils.getDataForJson(jo.getString("data")));
                        if (!giftList.isEmpty()) {
                            // Re-enters setGiftLayout, which now finds a non-empty list and builds
                            // the layout for the current screenType.
                            setGiftLayout();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("网络错误");
            }
        });
    }

    /**
     * 加载数据初始化
     */
    public void loadInteraction() {
        // messageView serves as a helper that builds message text views and resolves inline
        // images; it is not added to any layout here.
        messageView = new RoomMessageView(this);
        interactionData = new ArrayList<>();
    }

    /**
     * While true, each new row scrolls the list to its end.
     */
    private boolean isScrollBottom = true;
    /**
     * Barrage toggle state; while true, interactionItem sends no text danmaku.
     */
    private boolean isDanmakuClose = false;

    /**
     * 自加载底部互动信息
     *
     * @param item
     * @param layout
     */
    private void interactionItem(final Map<String, Object> item, final LinearLayout layout) {
        try {
            // sn becomes the row's view id for later trimming. data is a JSON string whose fields
            // depend on type: 1 is handled as a gift, and any other type as a text message.
            int snId = Integer.parseInt(item.get("sn").toString());
            JSONObject data = new JSONObject(item.get("data").toString());
            if (Integer.parseInt(item.get("type").toString()) == 1) {
                addShowTextAndImage(layout, data.getString("item_img"), data.getString("nickname"), data.getString("item_name"), data.getString("item_count"), snId);
            } else {
                String html;
                // Reply form when the message has an original: the author's nickname, a white
                // reply label, the original author, then the content. Otherwise the nickname and a
                // colon come before the content.
                if (!data.isNull("original")) {
                    JSONObject originalData = data.getJSONObject("original");
                    html = "<font  color='#fe996e' >" + data.getString("nickname") + "</font><font  color='#ffffff' >回复</font><font  color='#fe996e' >" + originalData.getString("nickname") + "</font>" + data.getString("content");
                } else {
                    html = "<font  color='#fe996e' >" + data.getString("nickname") + " : </font>" + data.getString("content");
                }

                // messageView.imageGetter supplies drawables for img tags found in the HTML.
                Spanned text = Html.fromHtml(html, messageView.imageGetter, null);
                TextView textView = messageView.addTextView(text);
                textView.setId(snId);
                textView.setShadowLayer(1, 0, 1, Color.BLACK);
                layout.addView(textView);
                // Text danmaku is sent only in the portrait layout and only while the barrage
                // toggle is on.
                if (screenType == 2 && !isDanmakuClose) {
                    BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(1);
                    danmaku.text = text;
                    danmaku.textSize = DisplayUtil.dip2px(VideoActivity.this, 12);
                    danmaku.textColor = Color.WHITE;
                    danmaku.setTime(danmakuView.getCurrentTime());
                    danmakuView.addDanmaku(danmaku);
                }
                if (isScrollBottom) {
                    interactionListView.post(new Runnable() {
                        @Override
                        public void run() {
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
            // A malformed data string or a missing field drops the message without adding a row.
            e.printStackTrace();
        }

    }

    /**
     * 加载直播信息数据
     */
    private void loadLiveData() {
        RequestParams params = new RequestParams();
        params.put("user_id", teacherId);
        if (userId > 0) {
            // The token is sent only for a logged-in user, so guests request the detail without
            // one.
            params.put("token", UserInfoUtils.createUserToken(userId, token));
        }
        HttpClientHelper.get("https://api.example/live-video/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject data = new JSONObject(rdata);
                    // Status 0 means the room cannot be shown: the data field holds the message,
                    // and either dialog button closes the activity.
                    if (data.getInt("status") == 0) {
                        DialogMessage dialogMessage = new DialogMessage(VideoActivity.this) {
                            @Override
                            public void determineOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                                finish();
                            }

                            @Override
                            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                                finish();
                            }
                        };
                        dialogMessage.ErrorMessage(data.getString("data"));
                    } else {
                        loadVideoHeadView(data.getJSONObject("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("网络错误");
            }
        });
    }

    /**
     * 加载顶部视频数据
     *
     * @param data
     */
    private void loadVideoHeadView(JSONObject data) {
        try {
            // Hides the loading view first. A JSONException below stops the rest of the setup,
            // leaving the remaining header fields, the WebSocket and the opinions unset.
            loadingView.hideLoadimg();
            JSONObject live = data.getJSONObject("live");
            JSONObject user = data.getJSONObject("user");
            videoType = live.getInt("equipment");
            Display display = getWindowManager().getDefaultDisplay();
            // The message box is three quarters of the screen width, for example 810 px on a 1080
            // px display.
            contentWidth = (int) (display.getWidth()*0.75f);
            if (videoType == 1) {
                // For videoType 1 the box takes 70% of half the screen height: 1920 px gives 960,
                // then 672. contentHeight is that minus the menu height, in pixels; getHeight() is
                // 0 until the menu has been laid out.
                int windowHeight = display.getHeight()/2;
                windowHeight = (int) (windowHeight*0.70f);
                ViewGroup.LayoutParams params = msgLayout.getLayoutParams();
                contentHeight = windowHeight - menuLayout.getHeight();
                params.width = contentWidth;
                params.height = windowHeight;
                msgLayout.setLayoutParams(params);
            } else {
                ViewGroup.LayoutParams params = msgLayout.getLayoutParams();
                params.width = contentWidth;
                params.height = DisplayUtil.dip2px(this, contentHeight);
                msgLayout.setLayoutParams(params);
                giftViewLayout.setBackgroundDrawable(null);
                findViewById(R.id.content_view_ll_menu_but).setBackgroundDrawable(null);
            }
            if (live.getInt("status") == 1) {
                // Playback starts only when status is 1 and video_url is present and non-empty.
                // Status 1 with no URL does nothing; any other status shows the not-started
                // dialog.
                if (!live.isNull("video_url") && !live.getString("video_url").isEmpty() && live.getString("video_url").length() > 0) {
                    videoUrl = live.getString("video_url");
                    Log.d("LiveApp", "videoUrl:  " + videoUrl);
                    mVideoView.setDisplayAspectRatio(2);
                    mVideoView.setVideoPath(videoUrl);
                    mVideoView.start();
                }
            } else {
                videoDialog("直播尚未开启");
            }
            // Applies the video sizing again now that videoType is known; type 1 also clears the
            // gift panel and menu backgrounds.
            type = ScreenOrient();
            if (type == 1) {
                setVideoLayout(false);
                setContentViewBackground(true);
            } else if (type == 2) {
                setVideoLayout(true);
            }
            ImageView imageView = (ImageView) findViewById(R.id.iv_video_head_img);
            imageLoader.displayImage("https://images.example/" + user.getString("head_img"), imageView, optionsDisplayer);
            TextView title = (TextView) findViewById(R.id.tv_video_title_text);
            title.setText(user.getString("nickname"));
            userSummary = user.getString("introduction");
            userNickname = user.getString("nickname");
            userHeadimg = user.getString("head_img");
            String totalCount;
            // Counts above 10000 are shown in units of ten thousand, with one decimal cut from the
            // digit string: 123456 gives 12, a dot and 3, so 12.3 with the 万 suffix. The extra
            // digits are dropped, not rounded, and exactly 10000 stays as 10000.
            if (live.getInt("total_count") > 10000) {
                String total = live.getString("total_count");
                totalCount = total.substring(0, total.length() - 4) + "." + total.substring(total.length() - 4, total.length() - 3) + "万";
            } else {
                totalCount = String.valueOf(live.getInt("total_count"));
            }
            TextView total_count = (TextView) findViewById(R.id.tv_video_total_count_text);
            total_count.setText(totalCount);
            Button but = (Button) findViewById(R.id.b_video_focus_but);//关注按钮
            boolean isAttention = data.getBoolean("attention");
            if (!isAttention) {
                but.setText("关注");
                but.setBackgroundResource(R.drawable.live_but_sheape);
            } else {
                but.setText("已关注");
                but.setBackgroundResource(R.drawable.live_but_sheape_h);
            }
            messageMaxSn = data.getInt("max_sn");
            // adviser_auth decides whether the opinion panel offers an input row.
            identity = data.getBoolean("adviser_auth") ? 1 : 0;
            // The WebSocket starts from the detail's max_sn and passes each message to
            // messageData; this method runs again after login, creating a new connection.
            webSocketConn = new WebSocket(userId, teacherId, data.getInt("max_sn")) {
                @Override
                public void loadMessageData(Map<String, Object> data) {
                    messageData(data);
                }
            };
            TextView accountText = (TextView) findViewById(R.id.tv_user_account_text);
            accountText.setText(String.valueOf(userAccount));
            // Opinions from the detail replace the list, and isOpinionView then stops the opinion
            // button from fetching again. A null result leaves the list as it was.
            ArrayList<Map<String, Object>> opinions = HttpUtils.getDataForArrayList(data.getString("opinions"));
            if (opinions != null) {
                isOpinionView = true;
                opinionData.clear();
                opinionData.addAll(opinions);
                itemAdapterOpinion.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置竖屏时的背景色
     *
     * @param isLoadPortrait
     */
    private void setContentViewBackground(boolean isLoadPortrait) {
        // true clears the gift panel and menu bar backgrounds. false paints them dark only for
        // videoType 1 and leaves them unchanged for other video types.
        if (isLoadPortrait) {
            giftViewLayout.setBackgroundDrawable(null);
            findViewById(R.id.content_view_ll_menu_but).setBackgroundDrawable(null);
        } else {
            if (videoType == 1) {
                giftViewLayout.setBackgroundColor(Color.parseColor("#0b0805"));
                findViewById(R.id.content_view_ll_menu_but).setBackgroundColor(Color.parseColor("#0b0805"));
            }
        }
    }

    /**
     * 加载所有意见数据
     */
    private void loadOpinions() {
        listOpinion = (PullToRefreshListView) findViewById(R.id.lv_live_room_message);
        opinionData = new ArrayList<>();
        // Each opinion map holds a data JSON string with head_img, created_at and content. The
        // content view is rebuilt on every bind because the row's container is cleared first.
        itemAdapterOpinion = new RoomItemAdapter<Map<String, Object>>(this, opinionData, 1) {
            @Override
            public void convert(RoomItemHolder helper, Map<String, Object> item, int position) {
                ImageView imgHade = (ImageView) helper.getView(R.id.iv_room_live_msg_head);
                LinearLayout layout = (LinearLayout) helper.getView(R.id.ll_room_live_content);
                layout.removeAllViews();
                try {
                    JSONObject data = new JSONObject(item.get("data").toString());
                    imageLoader.displayImage("https://images.example/" + data.getString("head_img"), imgHade, optionsDisplayer);
                    helper.setText(R.id.tv_room_live_msg_tiem, DateTimeUtils.getStandardDate(data.getString("created_at")));
                    layout.addView(messageView.loadContentView(data.getString("content")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        listOpinion.setAdapter(itemAdapterOpinion);
        // Pulling works from the top only, and each pull prepends older opinions through
        // loadUpOpinionItemData.
        listOpinion.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listOpinion.getLoadingLayoutProxy(false, false).setPullLabel("下拉加载...");// 刚下拉时，显示的提示
        listOpinion.getLoadingLayoutProxy(false, false).setRefreshingLabel("正在加载更多...");// 刷新时
        listOpinion.getLoadingLayoutProxy(false, false).setReleaseLabel("松开加载...");// 下来达到一定距离时，显示的提示
        listOpinion.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadUpOpinionItemData();
            }
        });
    }

    /**
     * Webscoket接收信息事件
     *
     * @param data
     */
    private void messageData(Map<String, Object> data) {
        Map<String, Object> map;
        // cmd s carries a room message; d is accepted and ignored.
        switch (data.get("cmd").toString()) {
            case "s":
                //信息的标识：1 礼物 21 新意见 40 互动
                int type = Integer.parseInt(data.get("type").toString());
                // Records the latest sn per stream: type 40 advances the interaction counter, and
                // every other type, gifts included, advances the viewpoint counter.
                if (type == 40) {
                    webSocketConn.setInteractionMaxSn(Integer.parseInt(data.get("sn").toString()));
                } else {
                    webSocketConn.setViewpointMaxSn(Integer.parseInt(data.get("sn").toString()));
                }
                switch (type) {
                    case 1://礼物
                        // Gifts go both to the scrolling list and to giftListLayout.
                        loadGiftOrInteraction(data);
                        giftListLayout.addGiftItem(data);
                        break;
                    case 21://新意见
                        // Live pushes keep at most 11 opinions: when 11 are held, the oldest is
                        // dropped before the new one is added. Pull-to-refresh adds at the front
                        // without this limit.
                        if (opinionData.size() > 10) {
                            map = opinionData.get(0);
                            opinionData.remove(map);
                        }
                        opinionData.add(data);
                        itemAdapterOpinion.notifyDataSetChanged();
                        break;
                    case 40://互动
                        loadGiftOrInteraction(data);
                        break;
                }
                break;
            case "d":
                break;
        }
    }

    /**
     * 加载礼物或互动
     *
     * @param data
     */
    private void loadGiftOrInteraction(Map<String, Object> data) {
        // Once the list holds 51 entries, the oldest entry and its row, found by its sn id, are
        // removed before each add, so the list stays at 51.
        if (interactionData.size() > 50) {
            Map<String, Object> item = interactionData.get(0);
            interactionData.remove(item);
            if (item.get("sn") != null) {
                int id = Integer.parseInt(item.get("sn").toString());
                View view = interactiveLayout.findViewById(id);
                if (view != null) {
                    interactiveLayout.removeView(view);
                }
            }
        }
        interactionData.add(data);
        // For gifts the row is built asynchronously, so the list entry exists before its view
        // does.
        interactionItem(data, interactiveLayout);
    }

    /**
     * 下拉刷新意见数据
     */
    private void loadUpOpinionItemData() {
        // Set before the request, so the opinion button does not fetch again even if this request
        // fails.
        isOpinionView = true;
        // The cursor is the sn of the first opinion held, or the room's max_sn when the list is
        // empty; up to 5 entries are requested per pull.
        String sn = String.valueOf(messageMaxSn);
        if (opinionData.size() > 0) {
            sn = opinionData.get(0).get("sn").toString();
        }
        RequestParams params = new RequestParams();
        params.put("user_id", teacherId);
        params.put("sn", sn);
        params.put("page_size", 5);
        HttpClientHelper.get("https://api.example/live-video/up-opinion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The refresh indicator is stopped on both success and failure.
                listOpinion.onRefreshComplete();
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    // This response's status is read from the states field, not from status.
                    int states = Integer.parseInt(jo.getString("states"));
                    if (states != 0) {
                        JSONObject data = new JSONObject(jo.getString("data"));
                        // A count of zero or less disables pulling for the rest of the session;
                        // otherwise the returned page is inserted at the front of the list.
                        if (Integer.parseInt(data.getString("count")) <= 0) {
                            listOpinion.setMode(PullToRefreshBase.Mode.DISABLED);
                        } else {
                            List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(data.getString("opinion"));
                            opinionData.addAll(0, tmpList);
                            itemAdapterOpinion.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                listOpinion.onRefreshComplete();
            }
        });
    }

    /**
     * 发表意见事件
     */
    public void postSendMessageData() {
        // getMessageContent converts the editor text before it is sent; null or empty content
        // sends nothing and shows no message.
        String context = emotsLayout.getMessageContent(contentText.getText().toString());
        if (context != null && !context.isEmpty()) {
            RequestParams params = new RequestParams();
            params.put("token", UserInfoUtils.createUserToken(userId, token));
            params.put("content", context);
            params.put("target_id", teacherId);
            HttpClientHelper.post("https://api.example/live/send-opinion", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        JSONObject jo = new JSONObject(new String(bytes));
                        int states = Integer.parseInt(jo.getString("status"));
                        // Only a nonzero status clears the editor; this response adds nothing to
                        // the opinion list.
                        if (states != 0) {
                            contentText.setText("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        }
    }

    /**
     * 互动接口
     */
    public void postSendInteractionData() {
        String content = emotsLayout.getMessageContent(contentText.getText().toString());
        if (content != null && !content.isEmpty()) {
            RequestParams params = new RequestParams();
            params.put("token", UserInfoUtils.createUserToken(userId, token));
            params.put("content", content);
            params.put("target_id", teacherId);
            params.put("reply_id", 0);
            HttpClientHelper.post("https://api.example/live/send-interaction", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        JSONObject jo = new JSONObject(new String(bytes));
                        int states = Integer.parseInt(jo.getString("status"));
                        if (states != 0) {
                            contentText.setText("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        } else {
            // Unlike opinions, empty interaction text shows a toast.
            showToast("互动内容不能为空");
        }
    }

    /**
     * 获取登陆后的返回事件
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login is detected by resultCode 40 whatever the requestCode. The old socket closes,
        // user info and the whole live detail reload (creating a new socket), and the main
        // activity refreshes its user state, restarting its client only for a logged-in user.
        if (resultCode == 40) {
            int userId = this.userId;
            if (webSocketConn != null) {
                webSocketConn.close();
            }
            loadUserInfo();
            loadLiveData();
            App app = (App) getApplicationContext();
            app.mainActivity.userid = this.userId;
            app.mainActivity.user.setUserInfoView();
            app.mainActivity.closeMqttCallback();
            app.mainActivity.getUnreadCount();
            if (this.userId > 0) {
                app.mainActivity.stratMqttClient();
            }
        }
        // Pay screen results: 1011 reloads the balance and shows the success dialog; 1012 and 1013
        // show toasts.
        if (requestCode == 1010) {
            switch (resultCode) {
                case 1011:
                    getUserAccountData();
                    succeedDialog();
                    break;
                case 1012:
                    showToast("支付取消");
                    break;
                case 1013:
                    showToast("支付失败");
                    break;
            }
            // The selection is cleared after success or failure; a cancel keeps the chosen gift
            // for another try.
            if (resultCode == 1011 || resultCode == 1013) {
                giftId = 0;
                giftName = "";
                giftPrice = 0;
                findViewById(R.id.send_gift_live_but).setBackgroundResource(R.drawable.live_gift_send_sheape);
                if (itemGiftView != null) {
                    itemGiftView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 判断是否需要登陆，和金币接口
     */
    public void postSendGiftBut() {
        // Checks run in order: login, then selection, then balance. Example: a balance of 50
        // against a price of 100 opens the pay screen with the gift details under request code
        // 1010; a balance of 100 against 100 pays with coins.
        if (userId <= 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 40);
        } else {
            if (giftId <= 0) {
                showToast("请选择礼物");
            } else {
                if (userAccount < giftPrice) {
                    Intent intent = new Intent(this, PayGiftActivity.class);
                    intent.putExtra("gift_name", giftName);
                    intent.putExtra("gift_id", giftId);
                    intent.putExtra("gift_gold", giftPrice);
                    intent.putExtra("target_id", teacherId);
                    startActivityForResult(intent, 1010);
                } else {
                    loadGoldPay(giftId, giftPrice);
                }
            }
        }
    }

    /**
     * 金币支付接口
     *
     * @param itemId
     * @param gold
     */
    private void loadGoldPay(int itemId, int gold) {
        // Sends a purchase of one gift from the host at the given price, authenticated by the
        // derived token.
        RequestParams params = new RequestParams();
        String tokenKey = UserInfoUtils.createUserToken(userId, token);
        params.put("token", tokenKey);
        params.put("seller_id", teacherId);
        params.put("item_id", itemId);
        params.put("item_type", "1");
        params.put("price", gold);
        params.put("item_count", "1");
        HttpClientHelper.post("https://api.example/pay/account", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Status 10 is the only success value here; any other status shows the
                    // server's data text. The local balance is not reduced directly;
                    // getUserAccountData reloads it from the server.
                    if (states == 10) {
                        succeedDialog();
                        if (itemGiftView != null) {
                            itemGiftView.setVisibility(View.GONE);
                        }
                        giftId = 0;
                        giftName = "";
                        giftPrice = 0;
                        findViewById(R.id.send_gift_live_but).setBackgroundResource(R.drawable.live_gift_send_sheape);
                        getUserAccountData();
                    } else {
                        showToast(jo.getString("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("网络错误");
            }
        });
    }

    /**
     * 获取用户金币余额
     */
    private void getUserAccountData() {
        // Guests see 0 without any request, and userAccount keeps its previous value.
        if (userId <= 0) {
            TextView accountText = (TextView) findViewById(R.id.tv_user_account_text);
            accountText.setText("0");
        } else {
            RequestParams params = new RequestParams();
            String tokenKey = UserInfoUtils.createUserToken(userId, token);
            params.put("token", tokenKey);
            HttpClientHelper.get("https://api.example/user/account-money", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        int states = Integer.parseInt(jo.getString("status"));
                        // A nonzero status updates both the field and the displayed balance.
                        if (states != 0) {
                            userAccount = jo.getInt("data");
                            TextView accountText = (TextView) findViewById(R.id.tv_user_account_text);
                            accountText.setText(String.valueOf(userAccount));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    showToast("网络错误");
                }
            });
        }
    }

    /**
     * 支付成功
     */
    private void succeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        View vContent = LayoutInflater.from(this).inflate(R.layout.send_gift_succeed_layout, null);
        vContent.findViewById(R.id.tv_close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        // show() comes before setContentView because AlertDialog installs its own layout the first
        // time it is shown, which would replace content set earlier; the empty BitmapDrawable
        // removes the default frame.
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.getWindow().setDimAmount(0.5f);
        dialog.getWindow().setContentView(vContent);
    }

    /**
     * Used when the room is not live; both buttons only dismiss, and the activity stays open.
     */
    private void videoDialog(String content) {
        VideoDialog videoDialog = new VideoDialog(this, content) {
            @Override
            public void determineOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                dialog.dismiss();
            }
        };
    }

    /**
     * Used for player errors; it passes true as the third constructor argument and, like
     * videoDialog, only dismisses on either button.
     */
    private void videoDialogError(String content) {
        VideoDialog videoDialog = new VideoDialog(this, content, true) {
            @Override
            public void determineOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void cancelOnClick(AlertDialog.Builder builder, AlertDialog dialog) {
                dialog.dismiss();
            }
        };
    }

    /**
     * 用户简介
     */
    private void userSummaryDialog() {
        // All three host fields come from the live detail, so tapping the head image before it
        // loads does nothing.
        if (userSummary != null && userNickname != null && userHeadimg != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog dialog = builder.create();
            View vContent = LayoutInflater.from(this).inflate(R.layout.activity_video_summary, null);
            ImageView headImg = (ImageView) vContent.findViewById(R.id.iv_user_head_img);
            imageLoader.displayImage("https://images.example/" + userHeadimg, headImg, optionsDisplayer);
            ((TextView) vContent.findViewById(R.id.iv_user_head_nikename)).setText(userNickname);
            ((TextView) vContent.findViewById(R.id.iv_user_head_summary)).setText(userSummary);
            vContent.findViewById(R.id.iv_user_head_article).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VideoActivity.this, HisArticleActivity.class);
                    // HisArticleActivity receives the host id as a string under user_id; the other
                    // two screens receive an int under teacherid.
                    intent.putExtra("user_id", Integer.toString(teacherId));
                    startActivity(intent);
                }
            });
            vContent.findViewById(R.id.iv_user_head_internal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VideoActivity.this, LiveReferenceActivity.class);
                    intent.putExtra("teacherid", teacherId);
                    startActivity(intent);
                }
            });
            vContent.findViewById(R.id.iv_user_live_history).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VideoActivity.this, LiveHistoryActivity.class);
                    intent.putExtra("teacherid", teacherId);
                    startActivity(intent);
                }
            });
            dialog.setCancelable(true);
            dialog.show();
            // Same order as succeedDialog: the dialog is shown before its window content is
            // replaced.
            dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
            dialog.getWindow().setDimAmount(0.5f);
            dialog.getWindow().setContentView(vContent);
        }
    }
}
