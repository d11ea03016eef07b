/*
 * Shows a grid of gifts loaded from the server, the user's coin balance, and a send button that
 * pays with coins for the selected gift on behalf of the teacher given in the "teacherid"
 * argument. Tapping a gift resets the selection, then either deselects it, sends a logged-out user
 * to LoginActivity, makes an affordable gift the pending selection in giftItemId and giftItemGold
 * with a heart animation, or opens PayGiftActivity when the balance is too low. onActivityResult
 * reloads login data and the balance when those screens return. The send button hands the pending
 * selection to loadGoldPay, which clears it before posting the payment.
 */
package com.selrevan.project.live;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrevan.project.R;
import com.selrevan.project.animation.PeriscopeLayout;
import com.selrevan.project.extension.NoScroolGridView;
import com.selrevan.project.item_adapter.CommonAdapter;
import com.selrevan.project.item_adapter.ViewHolder;
import com.selrevan.project.login_register.LoginActivity;
import com.selrevan.project.pay.PayGiftActivity;
import com.selrevan.project.utils.HttpClientHelper;
import com.selrevan.project.utils.HttpUtils;
import com.selrevan.project.utils.UserInfoUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftFragment extends Fragment {

	private View view;

	private DisplayImageOptions options;//精细设置
	private ImageLoader imageLoader;

    private NoScroolGridView giftList;
	/**
	 * Read from the "teacherid" argument and sent as seller_id when paying and as target_id to the
	 * top-up screen.
	 */
	private int teacherid = 0;//老师id
	
	//用户信息Begin
	private String token;//用户登录令牌
	private int userid =0;//用户id
	/**
	 * Last balance returned by the server; compared with a gift's price on each tap, and 0 until a
	 * balance reply arrives.
	 */
	private int userAccount = 0;//用户账户总额
    /**
     * giftItemId and giftItemGold are both nonzero only while an affordable gift is selected;
     * every grid tap and every payment call resets them to 0.
     */
    private int giftItemId = 0;//礼物ID
    private int giftItemGold = 0;//礼物价格
    private Button sendBut;
	/**
	 * A quarter of the screen width, used to size each gift icon.
	 */
	private int itemWidth = 0;
	/**
	 * Selection marker of the currently selected cell, kept so selecting another cell hides this
	 * one.
	 */
	private ImageView itemImgView = null;
	//用户信息End
	
	private PeriscopeLayout periscopeLayout;
	/**
	 * While true, the animation runnable keeps adding hearts and reposting itself.
	 */
	private boolean isOpenAnimation = false;
	 private Handler handler;
	private Runnable runnable;
	/**
	 * loadUserInfo runs before getUserAccountData so the balance request carries userid and token;
	 * both requests start before the send button is wired, and their replies arrive later on
	 * callbacks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.live_gift_fragment, container, false);
		view.setBackgroundColor(Color.parseColor("#000000"));
		
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.mipmap.live_gift_img_n)// 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.mipmap.live_gift_img_n)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.mipmap.live_gift_img_n)// 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.ARGB_8888) // 设置图片的解码类型
		.build(); // 构建完成
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(view.getContext()));
		
		// For example, a 1080-pixel-wide screen gives itemWidth 270 and gift icons of 250 by 250
		// pixels.
		itemWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth()/4;

		loadUserInfo();
		
		giftList = (NoScroolGridView)view.findViewById(R.id.gv_room_live_list);
		periscopeLayout = (PeriscopeLayout)view.findViewById(R.id.ll_xin_animation_view);
		teacherid = getArguments().getInt("teacherid");

        getGiftData();//获取礼物列表
        getUserAccountData();

		sendBut = (Button)view.findViewById(R.id.send_gift_view_but);

		sendBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Only sends while a pending selection exists; after a reset both values are 0 and
                // the user is asked to pick a gift.
                if(giftItemId>0&&giftItemGold>0){
                    loadGoldPay(giftItemId,giftItemGold);
                }else{
                    showToast("请选择礼物");
                }
			}
		});
		
		return view;
	}

	/**
	 * 显示提示
	 * @param content
	 */
	public void showToast(String content){
		// Uses the application context and centers the toast on screen.
		Toast toast = Toast.makeText(view.getContext().getApplicationContext(), content, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 40 comes from the grid tap of a logged-out user; user info is reloaded
		// before the balance so the balance request uses the new login.
		if (requestCode == 40) {//登录返回
			loadUserInfo();
			getUserAccountData();
		}
		// Request code 1010 comes from the top-up screen; 1011 reloads the balance and shows the
		// success dialog, 1012 and 1013 only show a toast.
		if (requestCode == 1010) {
			switch (resultCode) {
			case 1011://支付成功
				getUserAccountData();
				succeedDialog();
				break;
			case 1012://取消操作
				showToast("支付取消");
				break;
			case 1013://支付操作，但支付失败
                showToast("支付失败");
				break;
			default:
				break;
			}
            // Hides the marker of the gift that opened the top-up screen, whatever the result
            // code.
            if(itemImgView!=null){
                itemImgView.setVisibility(View.GONE);
            }
		}
	}

	//金币支付支付
	private void loadGoldPay(int itemId,final int gold){
        // Clearing the selection before the request means a second tap on send while it is in
        // flight shows the pick-a-gift prompt instead of paying again.
        giftItemId = 0;
        giftItemGold = 0;
		RequestParams params = new RequestParams();
        String tokenKey = UserInfoUtils.createUserToken(userid,token);
        params.put("token", tokenKey);
        params.put("seller_id",teacherid);
        params.put("item_id",itemId);
        params.put("item_type","1");
        params.put("price",gold);
        params.put("item_count","1");
		HttpClientHelper.post("https://api.sample.example/pay/account", params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] bytes) {


				String rdata = new String(bytes);
				try {
					JSONObject jo = new JSONObject(rdata);
					int states = Integer.parseInt(jo.getString("status"));
					// Only status 10 counts as paid: the button returns to its normal background
					// and the balance is refreshed; any other status shows the server's data text.
					if(states==10){
                        succeedDialog();
                        sendBut.setBackgroundResource(R.drawable.live_gift_send_sheape);
                        getUserAccountData();
					}else{//失败
                        showToast(jo.getString("data"));
					}
				
					
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,
					Throwable throwable) {
                showToast("网络错误");
			}
		});
	}
	

	/**
	 * Any nonzero status binds the returned list; status 0 leaves the grid empty with no message.
	 */
	public void  getGiftData(){
		RequestParams params = new RequestParams();
		HttpClientHelper.get("https://api.sample.example/gift", params,new AsyncHttpResponseHandler() {
			 @Override
			 public void onSuccess(int statusCode, Header[] headers,
					 byte[] bytes) {


				 String rdata = new String(bytes);
				try {
					JSONObject jo = new JSONObject(rdata);
					int states = Integer.parseInt(jo.getString("status"));
					if(states!=0){
						List<Map<String,Object>> data = HttpUtils.getDataForJson(jo.getString("data"));
                        bindingGiftData(data);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,
					Throwable throwable) {
                showToast("网络错误");
			}
		});
	}
	
	
	/**
	 * The same data list backs the adapter and the click listener, so a tapped position indexes
	 * the gift shown in that cell.
	 */
	private void bindingGiftData(final List<Map<String,Object>> data){
        giftList.setAdapter(new CommonAdapter<Map<String,Object>>(view.getContext(),data,R.layout.live_gift_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                ImageView img = helper.getView(R.id.iv_room_live_gift_img);

                ViewGroup.LayoutParams params = img.getLayoutParams();
                // Leaves 20 pixels of each quarter-width cell around the icon.
                params.width = itemWidth-20;
                params.height = itemWidth-20;
                img.setLayoutParams(params);
                //礼物图标
                imageLoader.displayImage("http://static.sample.example/gift/"+item.get("img").toString(),img,options);
                helper.setText(R.id.tv_room_live_gift_name,item.get("gift_name").toString());
                helper.setText(R.id.tv_room_live_gift_price,item.get("price").toString()+"金币");
            }
        });
		

		
		//事件监听
        giftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
                // Every tap first resets the button and the pending selection, then toggles:
                // tapping the already marked cell unmarks it and stops the animation.
                ImageView img = (ImageView)itemView.findViewById(R.id.gift_select_but);
                sendBut.setBackgroundResource(R.drawable.live_gift_send_sheape);
                giftItemId = 0;
                giftItemGold = 0;
                if(img.getVisibility()==View.VISIBLE){
                    img.setVisibility(View.GONE);
                    addAnimation(false);
                }else{
                    if(userid<=0){
                        //未登录
                        Intent intent = new Intent(view.getContext(),LoginActivity.class);
                        startActivityForResult(intent, 40);
                    }else{

                        //显示
                        if(itemImgView!=null){
                            itemImgView.setVisibility(View.GONE);
                        }
                        itemImgView = img;
                        img.setVisibility(View.VISIBLE);

                        Map<String, Object> model = data.get(position);
                        // A price equal to the balance is affordable, e.g. balance 100 selects a
                        // 100-coin gift, while a 101-coin gift opens the top-up screen with its
                        // name, id and price.
                        if(Integer.parseInt(model.get("price").toString())<=userAccount){
                            sendBut.setBackgroundResource(R.drawable.live_gift_send_sheape_h);

                            giftItemId = Integer.parseInt(model.get("gift_id").toString());
                            giftItemGold = Integer.parseInt(model.get("price").toString());

                            // Starts the animation only if it is not already running.
                            if(isOpenAnimation==false){
                                addAnimation(true);
                            }

                        }else{
                            //余额不足需要充值
                            Intent intent = new Intent(view.getContext(),PayGiftActivity.class);
                            intent.putExtra("gift_name",model.get("gift_name").toString());
                            intent.putExtra("gift_id",Integer.parseInt(model.get("gift_id").toString()));
                            intent.putExtra("gift_gold",Integer.parseInt(model.get("price").toString()));
                            intent.putExtra("target_id",teacherid);
                            startActivityForResult(intent,1010);
                        }
                    }
                }
			}
		});
		
	}


    /**
     * Creates the handler and runnable on first use; the runnable adds a heart and reposts itself
     * every 300 ms while isOpenAnimation is true. A run is posted only when the requested state
     * differs from the current one, so closing posts one run that sees false and stops.
     */
    private void addAnimation(boolean open) {
        if (handler == null) {
            handler = new Handler();
        }
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                	if(isOpenAnimation){
                	 periscopeLayout.addHeart();
                      handler.postDelayed(this, 300);
                	 }else{
                		 handler.removeCallbacks(runnable);
                	 }
                    
                }
            };
        }

        if(open!=isOpenAnimation){
        	isOpenAnimation = open;
            handler.postDelayed(runnable, 300);
        }
        
	}

	@Override
	public void onDestroyView() {
		// Removes pending runs and clears the flag so no heart is added to periscopeLayout after
		// the view is gone.
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
		isOpenAnimation = false;
		super.onDestroyView();
	}

	/**
	 * Reads the stored "UserInfo" JSON; with no stored info userid stays 0, which the grid tap and
	 * balance lookup treat as logged out.
	 */
	private void loadUserInfo() {

		try {
			JSONObject userinfo = UserInfoUtils.getUserInfo(view.getContext(),"UserInfo");
			if(userinfo!=null){
				token = userinfo.getString("auth_key");
				userid = userinfo.getInt("user_id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//用户账户余额
	private void getUserAccountData(){
        // Logged-out users see 0 without a request.
        if(userid<=0){
            TextView textView = (TextView)view.findViewById(R.id.tv_user_gold_count);
            textView.setText("0");
        }else{
            RequestParams params = new RequestParams();
            String tokenKey = UserInfoUtils.createUserToken(userid,token);
            params.put("token", tokenKey);
            HttpClientHelper.get("https://api.sample.example/user/account-money", params,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] bytes) {


                    String rdata = new String(bytes);
                    try {
                        JSONObject jo = new JSONObject(rdata);
                        int states = Integer.parseInt(jo.getString("status"));
                        // Any nonzero status carries the balance as an integer in data, which is
                        // stored for the affordability check and shown.
                        if(states!=0){
                            userAccount = jo.getInt("data");
                            TextView textView = (TextView)view.findViewById(R.id.tv_user_gold_count);
                            textView.setText(String.valueOf(userAccount));
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                      Throwable throwable) {
                    showToast("网络错误");
                }
            });
        }
	}
	
	
	//购买成功提示
	private void succeedDialog(){
		// Builds a cancelable dialog whose close button dismisses it; the custom content,
		// transparent background and 0.5 dim are applied to the window after show.
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		final AlertDialog dialog = builder.create();

		View vContent = LayoutInflater.from(view.getContext()).inflate(R.layout.send_gift_succeed_layout, null, false);
		vContent.findViewById(R.id.tv_close_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//打开
		dialog.setCancelable(true);
		dialog.show();

		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.getWindow().setDimAmount(0.5f);
		dialog.getWindow().setContentView(vContent);

	}
}
