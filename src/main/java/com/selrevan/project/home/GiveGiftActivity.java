/*
 * Lets the signed-in user pick a gift from a grid and send it to the user whose id arrives in the
 * targetid extra. onCreate reads the stored user id and auth key, then the extras, then builds the
 * grid (which also fetches the coin balance), wires the back button and fetches the gift
 * catalogue. Tapping an affordable gift records it in giftItemId and giftItemGold and starts a
 * heart animation; tapping one that costs more than the balance opens PayGiftActivity for a result
 * instead. The send button posts a coin payment for the recorded gift; on success it shows a
 * dialog and refreshes the balance.
 */
package com.selrevan.project.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.animation.PeriscopeLayout;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.main.MyAppCompatActivity;
import com.selrevan.project.pay.PayGiftActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GiveGiftActivity extends MyAppCompatActivity {

    private Button sendBut;

    private GridView gridView;
    private CommonAdapter adapter;
    private List<Map<String, Object>> dataList;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    /**
     * 0 means no stored user; grid taps then only show a login toast and no balance is requested.
     */
    private int userid = 0;
    private int payType = 0;
    private String token;
    /**
     * Balance from the last successful reply; compared with a gift's price to choose direct
     * sending or the payment screen.
     */
    private int userAccount = 0;

    /**
     * Target user id from the extras; sent as seller_id and parsed to an int for the payment
     * screen.
     */
    private String teacherid;
    private String title;

    private PeriscopeLayout periscopeLayout;

    /**
     * Current selection: both 0 means nothing is selected, and the send button sends only when
     * both are positive.
     */
    private int giftItemId = 0;
    private int giftItemGold = 0;

    /**
     * A quarter of the screen width, used to size each gift image.
     */
    private int itemWidth = 0;

    /**
     * Selection marker of the selected cell; hidden when another cell is chosen so at most one
     * shows.
     */
    private ImageView itemImgView = null;

    /**
     * While true, the heart runnable keeps rescheduling itself.
     */
    private boolean isOpenAnimation = false;

    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_give_gift);
        // initChildViews later replaces these options with a set whose empty-URI image is the
        // launcher icon.
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.live_gift_img_n)
                .showImageForEmptyUri(R.mipmap.live_gift_img_n)
                .showImageOnFail(R.mipmap.live_gift_img_n) // 加载失败的图片
                .cacheInMemory(true) // 缓存到内存
                .cacheOnDisc(true) // 缓存到磁盘
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader must be initialised before the adapter calls displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));


        findViewById(R.id.gift_content_view).setBackgroundColor(Color.parseColor("#000000"));
        // Runs before initChildViews, whose final getUserAccountData call needs userid and token.
        loadUserInfo();

        // Read before initChildViews, which puts the title into the header.
        title = getIntent().getStringExtra("title");
        teacherid = getIntent().getStringExtra("targetid");

        initChildViews();
        setClickEvent();
        loadGiftData();
    }

    private void initChildViews() {
        // For a 1080 px wide screen this gives 270, so each image becomes 250 px square.
        itemWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;

        ((TextView) findViewById(R.id.activity_give_gift_title)).setText(title);

        periscopeLayout = (PeriscopeLayout) findViewById(R.id.ll_xin_animation_view);

        sendBut = (Button) findViewById(R.id.send_gift_view_but);

        gridView = (GridView) findViewById(R.id.activity_give_gift_gridview);
        dataList = new ArrayList<>();
        adapter = new CommonAdapter<Map<String, Object>>(this, dataList, R.layout.live_gift_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                ImageView img = (ImageView) helper.getView(R.id.iv_room_live_gift_img);
                ViewGroup.LayoutParams params = img.getLayoutParams();
                // Square image 20 px narrower than a quarter of the screen.
                params.width = itemWidth - 20;
                params.height = itemWidth - 20;
                img.setLayoutParams(params);
                imageLoader.displayImage("http://common.media.example/gift/" + item.get("img").toString(), img, options);
                helper.setText(R.id.tv_room_live_gift_name, item.get("gift_name").toString());
                helper.setText(R.id.tv_room_live_gift_price, item.get("price").toString() + "金币");
            }
        };
        gridView.setAdapter(adapter);

        //图片
        options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.live_gift_img_n)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.live_gift_img_n) // 加载失败的图片
                .cacheInMemory(true) // 缓存到内存
                .cacheOnDisc(true) // 缓存到磁盘
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a stored user the selection is not touched.
                if (userid <= 0) {
                    showToast("请登录");
                } else {
                    ImageView img = (ImageView) view.findViewById(R.id.gift_select_but);
                    sendBut.setBackgroundResource(R.drawable.live_gift_send_sheape);
                    // Each tap first stops the hearts, resets the send button and clears the
                    // recorded gift, so the branches below start from no selection.
                    addAnimation(false);
                    // 清除上一次的选择
                    giftItemId = 0;
                    giftItemGold = 0;
                    // A visible marker means this cell was already selected, so the tap deselects
                    // it and nothing stays recorded.
                    if (img.getVisibility() == View.VISIBLE) {
                        img.setVisibility(View.GONE);
                    } else {
                        if (itemImgView != null) {
                            itemImgView.setVisibility(View.GONE);
                        }
                        itemImgView = img;
                        img.setVisibility(View.VISIBLE);

                        Map<String, Object> model = dataList.get(position);
                        // With a balance of 80, a gift priced 50 is recorded for sending; with a
                        // balance of 30 it opens the payment screen and nothing is recorded.
                        if (Integer.parseInt(model.get("price").toString()) <= userAccount) {
                            sendBut.setBackgroundResource(R.drawable.live_gift_send_sheape_h);
                            giftItemId = Integer.parseInt(model.get("gift_id").toString());
                            giftItemGold = Integer.parseInt(model.get("price").toString());
                            addAnimation(true);
                        } else {
                            Intent intent = new Intent(view.getContext(), PayGiftActivity.class);
                            intent.putExtra("gift_name", model.get("gift_name").toString());
                            intent.putExtra("gift_id", Integer.parseInt(model.get("gift_id").toString()));
                            intent.putExtra("gift_gold", Integer.parseInt(model.get("price").toString()));
                            intent.putExtra("target_id", Integer.parseInt(teacherid));
                            // onActivityResult matches this request code and hides the marker left
                            // visible here.
                            startActivityForResult(intent, 1010);
                        }
                    }
                }
            }
        });

        sendBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are set only by an affordable selection and cleared by loadGoldPay.
                if (giftItemId > 0 && giftItemGold > 0) {
                    loadGoldPay(giftItemId, giftItemGold);
                } else {
                    showToast("请选择礼物");
                }
            }
        });

        getUserAccountData();
    }

    public void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void setClickEvent() {
        findViewById(R.id.activity_give_gift_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadGiftData() {
        // Fetches the catalogue without parameters; a status-1 reply replaces the grid rows, and
        // failures are ignored.
        HttpClientHelper.get("https://mapi.service.example/gift", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    if (states == 1) {
                        dataList.clear();
                        List<Map<String, Object>> tmpList = HttpUtils.getDataForJson(jo.getString("data"));
                        if (tmpList != null) {
                            dataList.addAll(tmpList);
                            adapter.notifyDataSetChanged();
                        }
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
     * Clears the selection before posting, so another tap on send shows the select-a-gift toast
     * instead of posting again.
     */
    private void loadGoldPay(final int itemId, final int gold) {
        giftItemId = 0;
        giftItemGold = 0;

        RequestParams params = new RequestParams();
        // The request token is built from the stored user id and auth key.
        String toktmp = UserInfoUtils.createUserToken(userid, token);
        params.put("token", toktmp);
        params.put("seller_id", teacherid);
        params.put("item_id", itemId);
        params.put("item_type", "1");
        params.put("price", gold);
        params.put("item_count", "1");

        HttpClientHelper.post("https://mapi.service.example/pay/account", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String rdata = new String(bytes);
                try {
                    JSONObject jo = new JSONObject(rdata);
                    int states = Integer.parseInt(jo.getString("status"));
                    // Only status 10 counts as success here; any other status shows the reply's
                    // data field as the message.
                    if (states == 10) {
                        succeedDialog();
                        getUserAccountData();
                    } else {
                        showToast(jo.getString("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("网络错误");
            }
        });
    }

    /**
     * The inflated layout is set on the window after show(), so it replaces the dialog's default
     * content; its close view dismisses the dialog.
     */
    private void succeedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(GiveGiftActivity.this);
        final AlertDialog dialog = builder.create();
        View vContent = LayoutInflater.from(GiveGiftActivity.this).inflate(R.layout.send_gift_succeed_layout, null);

        vContent.findViewById(R.id.tv_close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
        // An empty BitmapDrawable replaces the default window background, so only the inflated
        // layout is drawn, over a half-dim backdrop.
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.getWindow().setDimAmount(0.5f);
        dialog.getWindow().setContentView(vContent);      //为窗口设置布局
    }


    /*
     * 动画设置
     */
    private void addAnimation(boolean openAnimation) {
        // Handler and runnable are created once and reused across calls.
        if (handler == null) {
            handler = new Handler();
        }
        if (runnable == null) {
            runnable = new Runnable() {
                public void run() {
                    // While the flag is true, each run adds one heart and posts itself again 300
                    // ms later; once it is false, the next run ends the loop.
                    if (isOpenAnimation) {
                        periscopeLayout.addHeart();
                        handler.postDelayed(runnable, 300);
                    } else {
                        handler.removeCallbacks(runnable);
                    }
                }
            };
        }
        // Acts only when the state changes: turning on starts the loop, turning off posts one run
        // that ends it, and repeating the same value never starts a second loop.
        if (openAnimation != isOpenAnimation) {
            isOpenAnimation = openAnimation;
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 300);
        }
    }

    //获取用户信息
    private void loadUserInfo() {
        try {
            // If no stored info is found, userid stays 0 and token stays null.
            JSONObject userinfo = UserInfoUtils.getUserInfo(this, "UserInfo");
            if (userinfo != null) {
                token = userinfo.getString("auth_key");
                userid = userinfo.getInt("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户账户金币
     */
    private void getUserAccountData() {
        // Without a user it shows 0 and leaves userAccount unchanged.
        if (userid <= 0) {
            ((TextView) findViewById(R.id.tv_user_gold_count)).setText("0");
        } else {
            final RequestParams params = new RequestParams();
            long timetmp = System.currentTimeMillis();
            String toktmp = UserInfoUtils.createUserToken(userid, token);
            params.put("token", toktmp);

            HttpClientHelper.get("https://mapi.service.example/user/account-money", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        int states = Integer.parseInt(jo.getString("status"));
                        // Any non-zero status is taken as carrying the balance in data.
                        if (states != 0) {
                            userAccount = jo.getInt("data");
                            ((TextView) findViewById(R.id.tv_user_gold_count)).setText(String.valueOf(userAccount));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    showToast("网络错误");
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1011 refreshes the balance and shows the success dialog, 1012 and 1013 show cancel and
        // failure toasts, and other result codes show nothing.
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
            // The marker is hidden for every result, matching the empty selection the payment path
            // left behind.
            if (itemImgView != null) {
                itemImgView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending heart run so it doesn't touch the layout after the activity is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
