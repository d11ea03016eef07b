/*
 * Screen for picking a user to message: two pager tabs list fans and followed users, and a search
 * box swaps them for a list of matching users. onCreate reads the stored user id and auth key,
 * builds the two LetterUserFriendFragment pages with type 0 and type 1, sizes the tab cursor from
 * the screen width, then sets up the pager and the search view. Each search request records its
 * text in latestQuery, and a response fills the list only if its text is still the latest. Tapping
 * a result opens LetterDetailActivity with request code 9002, and the return from it hands the
 * push callback back.
 */
package com.selrevan.project.letter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.App;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.selrevan.project.widget.DisplayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterUserActivity extends MyAppCompatActivity {
    private LinearLayout fansTab;//粉丝
    private LinearLayout focusTab;//关注
    private TextView fansText;
    private TextView focusText;
    private ViewPager viewPager;
    private List<Fragment> fragments;
    private LetterUserFriendFragment fansFragment;
    private LetterUserFriendFragment focusFragment;
    private View line;    //游标
    /**
     * Screen width divided by the page count; with two pages, each tab gets half the width.
     */
    private int line_width = 0; //每个菜单分割的长度用于navigationBar处的操作;
    private ListView listView; // 搜索列表视图
    private List<Map<String, Object>> listData; // 数据源
    private CommonAdapter<Map<String, Object>> commonAdapter;
    /**
     * Text of the newest search request; responses for any other text are dropped.
     */
    private String latestQuery = ""; // 最近一次搜索内容
    /**
     * Set by loadUserInfo; they stay 0 and empty when no user info is stored.
     */
    private int userid = 0;
    private String token = "";

    private DisplayImageOptions options;// 初始化参数
    private ImageLoader imageLoader;// 初始ImageLoader

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_user);
        loadUserInfo();

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.photo225)
                .showImageForEmptyUri(R.mipmap.photo225)
                .showImageOnFail(R.mipmap.photo225)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        imageLoader = ImageLoader.getInstance();
        viewPager = (ViewPager) findViewById(R.id.vp_friends_page_view);
        //获取两个选项卡的内容
        fansTab = (LinearLayout) findViewById(R.id.ll_letter_user_fans_tab);
        focusTab = (LinearLayout) findViewById(R.id.ll_letter_user_focus_tab);

        // 粉丝和关注按钮显示
        fansText = (TextView) findViewById(R.id.tv_letter_user_fans);
        focusText = (TextView) findViewById(R.id.tv_letter_user_focus);

        line = findViewById(R.id.letter_user_line);
        // 传参数给fragment
        Bundle bundle = new Bundle();
        // Type 0 marks the fans page and type 1 the followed page; their order in fragments
        // matches tab indices 0 and 1.
        bundle.putInt("type", 0);
        Bundle bundle1 = new Bundle();
        bundle1.putInt("type", 1);


        fragments = new ArrayList<Fragment>();

        fansFragment = new LetterUserFriendFragment();
        focusFragment = new LetterUserFriendFragment();

        fansFragment.setArguments(bundle);
        focusFragment.setArguments(bundle1);

        fragments.add(fansFragment);
        fragments.add(focusFragment);

        // For a display 1080 pixels wide, this gives 540.
        line_width = getWindowManager().getDefaultDisplay().getWidth() / fragments.size();

        loadPageView();


        setSearchView(); // 加载用户搜索

    }

    private void loadUserInfo(){
       try {
           JSONObject userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
           if(userinfo != null){
               // A missing key throws JSONException, which is printed, and the fields not yet read
               // keep their defaults.
               token = userinfo.getString("auth_key");
               userid = userinfo.getInt("user_id");
           }
       }catch (JSONException je){
       je.printStackTrace();
       }
    }

    /**
     * 搜索用户内容显示
     */
    private void setSearchView() {
        listView = (ListView) findViewById(R.id.search_list_view);
        listData = new ArrayList<Map<String, Object>>();
        commonAdapter = new CommonAdapter<Map<String, Object>>(this, listData, R.layout.letter_user_friend_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item,int position) {
                ImageView headImg = helper.getView(R.id.user_friend_head_img);
                helper.setText(R.id.user_friend_nickname, item.get("nickname").toString());
               // Each row map must hold nickname and head_img; head_img is a path joined to the
               // image host.
               imageLoader.displayImage("https://img.sample.example/"+item.get("head_img").toString(), headImg, options);
            }
        };
        listView.setAdapter(commonAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> model = listData.get(position);
                Intent intent = new Intent(LetterUserActivity.this,LetterDetailActivity.class);
                // Each result must carry user_id and nickname, which are passed as strings; type 2
                // marks an entry reached from search.
                intent.putExtra("userid",model.get("user_id").toString());
                intent.putExtra("nickname",model.get("nickname").toString());
                intent.putExtra("type",2); // 这是搜索过来的用户
                // onActivityResult checks 9002 to hand back the push callback.
                startActivityForResult(intent,9002);
            }
        });
        final SearchView searchView = (SearchView) findViewById(R.id.sv_search_user_but);
        // The SearchView's inner views are found through framework ids looked up by name, then
        // restyled.
        int search_mag_icon_id = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);

        // 设置搜索图标
        ImageView search_mag_icon = (ImageView) searchView.findViewById(search_mag_icon_id);
        // 修改search前的icon图标样式。
        search_mag_icon.setImageResource(R.mipmap.stock_self_sou);

        // 设置搜索框直接展开显示
        searchView.setIconifiedByDefault(false);
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); // 搜索的文案字体大小
        textView.setTextColor(getResources().getColor(R.color.font_444444)); // 输入后的字体
        textView.setHintTextColor(getResources().getColor(R.color.font_e3e3e3)); // 占位的字体样式
        textView.setHint("搜索用户...");
        textView.setBackgroundColor(getResources().getColor(R.color.nav_tab_ffffff)); // 输入框的背景色
        textView.setHeight(DisplayUtil.dip2px(this, 27)); // 输入框的高度
        textView.setCompoundDrawablePadding(0); // 输入框里面要显示的内容间隔
        textView.setPadding(0,DisplayUtil.dip2px(this, 13.5f),0,0); // 输入框里面内容边距
        // 默认让搜索框失去焦点
        searchView.setFocusable(false);


        // 设置搜索框整体的样式-相当于背景色,有放大镜的宽线背景
        int plateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);

        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(plateId);

        searchPlate.setBackgroundResource(R.drawable.letter_text_search_shape);
        // 监听搜索框内容的变化，即文字变化
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting also searches but leaves the view switch to onQueryTextChange;
                // returning false lets the SearchView run its default submit action.
                if (query != null && !query.isEmpty() && query.length() > 0) {
               // 请求搜索的用户数据
                searchUserData(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change sends a new request, and only the response for the latest
                // query fills the list. An empty query clears the results and shows the tabs again.
                if (newText != null && !newText.isEmpty() && newText.length() > 0) {
                    searchUserData(newText);
                    findViewById(R.id.letter_search_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.letter_user_tab_list).setVisibility(View.GONE);
                }else{
                    // Clearing latestQuery means any response still on its way no longer matches
                    // and is ignored.
                    latestQuery = "";
                    listData.clear();
                    commonAdapter.notifyDataSetChanged();
                    findViewById(R.id.letter_search_view).setVisibility(View.GONE);
                    findViewById(R.id.letter_user_tab_list).setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
    }
    //查询数据
    private void searchUserData(String content){
        RequestParams params = new RequestParams();
        // The token is rebuilt from the stored user id and auth key on every request.
        params.put("token", UserInfoUtils.createUserToken(userid,token));
        params.put("nickname", content);
        latestQuery = content;
        // The text is captured so the response can be checked against latestQuery when it arrives.
        final String query = content;
        HttpClientHelper.get("https://api.sample.example/attention/search",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Example: typing a then ab sends two requests; if the response for a arrives
                // after ab was sent, it is dropped here.
                if (!query.equals(latestQuery)) {
                    return;
                }
                String rdata = new String(bytes);
                try{
                    // The list is cleared before parsing, so a status other than 1, or bad JSON,
                    // leaves it empty.
                    listData.clear();
                    JSONObject jo = new JSONObject(rdata);
                    int status = jo.getInt("status");
                    if(status == 1) {
                        List<Map<String, Object>> list = HttpUtils.getDataForJson(jo.getString("data"));
                        if (list != null) {
                            listData.addAll(list);
                        }
                    }
                }catch (JSONException je){
                    je.printStackTrace();
                }
                commonAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Failures only show a toast and leave the current list as it is.
                showToast("网络错误");
            }
        });
    }

    public void showToast(String content){
        Toast toast = Toast.makeText(LetterUserActivity.this, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    private void loadPageView(){
        // 返回上一页
        findViewById(R.id.but_ret_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LetterUserActivity.this.finish();
            }
        });



        //给ViewPager设置Adapter
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                super.destroyItem(container, position, object);
            }
        });
        //viewPager监听
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // i is the left page and i1 its scroll offset in pixels; dividing i1 by the page
                // count maps one full-width swipe onto one tab width, for example page 0 at offset
                // 200 gives 100.
                float tagerX = line_width * i + i1 / fragments.size();
                // The centre of a tab minus 37.5dp, so the cursor's left edge sits 37.5dp left of
                // the tab centre.
                float left = line_width / 2 - DisplayUtil.dip2px(LetterUserActivity.this, 37.5f);
                // Zero duration makes the cursor move in step with the finger.
                ViewPropertyAnimator.animate(line).translationX(tagerX + left).setDuration(0);
            }

            @Override
            public void onPageSelected(int i) {
                // Only page selection recolours the labels; scrolling moves just the cursor.
                changeState(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        fansTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab taps only switch pages; onPageSelected then updates the labels.
                viewPager.setCurrentItem(0);
            }
        });
        focusTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    /**
     * 状态监听
     */
    private void changeState(int index) {
        // Both labels are reset to grey first, so only the selected one stays highlighted; an
        // index other than 0 or 1 leaves both grey.
        fansText.setTextColor(getResources().getColor(R.color.font_444444));
        focusText.setTextColor(getResources().getColor(R.color.font_444444));
        switch (index) {
            case 0:
                fansText.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(fansText).scaleX(1).setDuration(200);
                break;

            case 1:
                focusText.setTextColor(getResources().getColor(R.color.nav_tab_f76408));
                ViewPropertyAnimator.animate(focusText).scaleX(1).setDuration(200);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code, including a cancelled return.
        if (requestCode == 9002) {
            handBackPush();
        }
    }

    /**
     * 私信详情返回（9002）：推送交回打开着的私信列表，没有时交回主界面
     */
    void handBackPush() {
        App app = (App) getApplicationContext();
        app.mainActivity.setMqttCallback(app.letterActivity != null ? app.letterActivity.callback : app.mainActivity.mqttCallback);
    }
}
