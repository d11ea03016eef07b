/*
 * Shows incoming gift events as at most two animated banners inside this layout. addGiftItem
 * either adds to the count of a banner already showing the same sender-and-gift key, or queues the
 * gift and merges counts for a key that is already queued. startGiftItemFirst then fills each
 * empty slot from the front of the queue. Each banner counts up its total. Once its count reaches
 * zero and stays there for six seconds, it reports its key through pollingAnimationEnd, which lets
 * removeItem free the slot and start the next queued gift, and then it fades itself out.
 */
package com.selrevan.project.extension;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevan.project.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoGiftListView extends LinearLayout {
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DisplayImageOptions optionsGift;
	/**
	 * Keys of the gifts now shown in each slot; an empty string marks a free slot, and incoming
	 * keys are matched against these to add to a live banner.
	 */
	private String giftChannelId1 = "";
	private String giftChannelId2 = "";
	/**
	 * Null while the slot is free; startGiftItemFirst fills a slot only while it is null, and
	 * removeItem sets it back to null.
	 */
	private VodeoGiftFrameLayout giftChannel1;
	private VodeoGiftFrameLayout giftChannel2;
	private Context _context;
	/**
	 * Queued gifts not yet shown, keyed as user_id_item_id, each holding display fields and a
	 * running count kept as a string.
	 */
	private HashMap<String, Map<String, String>> itemList = new HashMap<String, Map<String, String>>();
	/**
	 * Arrival order of the queued keys, since the HashMap keeps none; its first entry is shown
	 * next, and it must hold the same keys as itemList.
	 */
	private ArrayList<String> itemArray = new ArrayList<String>();
	
	public VideoGiftListView(Context context) {
		super(context);
		_context = context;
		setOptions();
	}
	
	public VideoGiftListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		setOptions();
	}

	public VideoGiftListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_context = context;
		setOptions();
	}
	
	/**
	 * The head image uses the custom Displayer, while the gift image uses the default one; both
	 * fall back to the same mipmap on an empty URI or a failed load.
	 */
	private void setOptions() {
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.photo225)
		.showImageOnFail(R.mipmap.photo225)
		.cacheInMemory(true)
		.displayer(new Displayer(0))
		.build();
		
		optionsGift = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.photo225)
		.showImageOnFail(R.mipmap.photo225)
		.cacheInMemory(true)
		.build();
		
		imageLoader=ImageLoader.getInstance();
	}
	
	public void addGiftItem(Map<String,Object> map){
		try {
			// The key joins sender and gift, so the same gift from two users, or two gifts from
			// one user, stay separate: user 7 with item 3 gives 7_3.
			String user_id = map.get("user_id").toString();
			String item_id = map.get("item_id").toString();
			String item_key =user_id + "_" + item_id;
			JSONObject json = new JSONObject(map.get("data").toString());
			// A gift that matches a banner already on screen goes straight to its counter instead
			// of to the queue.
			if(giftChannel1 != null && giftChannelId1.equals(item_key)){
				giftChannel1.addGiftCount(json.getInt("item_count"));
				return;
			}
			if(giftChannel2 != null && giftChannelId2.equals(item_key)){
				giftChannel2.addGiftCount(json.getInt("item_count"));
				return;
			}
			if(itemList.get(item_key) == null){
				Map<String, String> _map =  new HashMap<String, String>();
				_map.put("gift_name", json.getString("item_name"));
				_map.put("gift_img",  json.getString("item_img"));
				_map.put("gift_count",  json.getString("item_count"));
				_map.put("gift_id",  json.getString("item_id"));
				_map.put("gift_price",  json.getString("price"));
				_map.put("head_img",  json.getString("head_img"));
				_map.put("nickname",  json.getString("nickname"));
				itemList.put(item_key, _map);
				itemArray.add(item_key);
			}
			else{
				// A gift that is queued but not yet shown merges into its entry: a stored count of
				// 2 plus an item_count of 3 becomes 5.
				Map<String, String> _map = itemList.get(item_key);
				_map.put("gift_count", String.valueOf(Integer.parseInt(_map.get("gift_count")) + json.getInt("item_count")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        startGiftItemFirst();
	}
	
	public void startGiftItemFirst(){
		// Each slot is checked on its own, so with both slots free and two gifts queued, one call
		// starts both banners.
		if(itemList.size() > 0 && itemArray.size() > 0 && giftChannel1 == null){
			// The loop only takes the first key in arrival order; the entry is then removed from
			// both collections before the banner is built, so it cannot be shown twice.
			Iterator<String> it = itemArray.iterator();
			while (it.hasNext()) {
			         String key = it.next();
			         giftChannelId1 = key;
			         break;
			}
			 Map<String, String> data = itemList.get(giftChannelId1);
			 itemArray.remove(giftChannelId1);
			 itemList.remove(giftChannelId1);
			 // When this banner finishes it hands back its key, which removeItem matches against
			 // the slot ids to free this slot.
			 giftChannel1 = new VodeoGiftFrameLayout(_context,giftChannelId1,data) {
				
				@Override
				public void pollingAnimationEnd(String channel) {
					removeItem(channel);
				}
			 };
			 addView(giftChannel1);
			 giftChannel1.startAnimation();
		}
		if(itemList.size() > 0 && itemArray.size() > 0 && giftChannel2 == null){
			Iterator<String> it = itemArray.iterator();
			while (it.hasNext()) {
			         String key = it.next();
			         giftChannelId2 = key;
			         break;
			}
			 Map<String, String> data = itemList.get(giftChannelId2);
			 itemArray.remove(giftChannelId2);
			 itemList.remove(giftChannelId2);
			 giftChannel2 = new VodeoGiftFrameLayout(_context,giftChannelId2,data) {
				
				@Override
				public void pollingAnimationEnd(String channel) {
					removeItem(channel);
				}
			 };
			 addView(giftChannel2);
			 giftChannel2.startAnimation();
		}
	}
	
	/**
	 * Frees whichever slot shows the given key, leaves removing the view to the banner's own fade,
	 * then fills freed slots from the queue at once.
	 */
	public void removeItem(String item_channel){
		if(giftChannel1 != null && giftChannelId1.equals(item_channel)){
			giftChannel1 = null;
			giftChannelId1 = "";
		}
		if(giftChannel2 != null && giftChannelId2.equals(item_channel)){
			giftChannel2 = null;
			giftChannelId2 = "";
		}
		startGiftItemFirst();
	}
	
	/**
	 * One banner for a single sender-and-gift key; the subclass supplies pollingAnimationEnd to
	 * learn when the banner is done.
	 */
	public abstract class VodeoGiftFrameLayout extends FrameLayout{
		private LayoutInflater mInflater;
		private String userName;
		private String itemName;
		private String itemUrl;
		private String userUrl;
		/**
		 * Idle time, in milliseconds, after the count reaches zero before the banner is dismissed.
		 */
		private long delayMillis = 6000;
		private TextView anim_num;
		private FrameLayout anim_rl;
		private String giftName;
		
		public Handler handler = null;
		public Runnable runnable;
		
		/**
		 * starNum is the number displayed so far and endNum the number still to display; each
		 * counter step moves one from endNum to starNum.
		 */
		int starNum = 0;
		int endNum ;

		public VodeoGiftFrameLayout(Context context,String _giftname,Map<String, String> data) {
			super(context);
			mInflater = LayoutInflater.from(context);
			giftName = _giftname;
			endNum = Integer.parseInt(data.get("gift_count"));
			userName = data.get("nickname");
			itemName = data.get("gift_name");
			itemUrl = data.get("gift_img");
			userUrl = data.get("head_img");
			initView();
		}
		
		private void initView() {
			View view = mInflater.inflate(R.layout.video_item_gift_layout, this, false);
			anim_rl = (FrameLayout) view.findViewById(R.id.gift_item_content_view);
			anim_num = (TextView) view.findViewById(R.id.gift_item_num);
			ImageView head_img = (ImageView)view.findViewById(R.id.tv_user_head_img);
			ImageView img_url = (ImageView)view.findViewById(R.id.tv_gift_img_url);
			TextView img_name = (TextView)view.findViewById(R.id.tv_gift_img_name);
			TextView user_name = (TextView)view.findViewById(R.id.tv_gift_user_name);
			img_name.setText(itemName);
			user_name.setText(userName);
			imageLoader.displayImage("https://img.media-host.example/"+userUrl, head_img, options);
			imageLoader.displayImage("http://common.media-host.example/gift/"+itemUrl, img_url, optionsGift);
			addView(view);
		}
		
		public void addGiftCount(int num){
			// Extra gifts raise the remaining total, and addNumAnimation cancels any pending
			// dismissal, so a banner that has already counted down stays up while more gifts
			// arrive.
			endNum += num;
			addNumAnimation(num);
		}
		
		/**
		 * The fly-in from -400 to 0 over 1000 ms and the number animation are separate play
		 * entries of the set, so they start together; the banner becomes visible when the fly-in
		 * starts.
		 */
		public AnimatorSet startAnimation(){
	        AnimatorSet animatorSet = new AnimatorSet();
	        ObjectAnimator anim_load = GiftAnimationUtil.createFlyFromLtoR(anim_rl, -400f, 0f, 1000, new OvershootInterpolator());
	        anim_load.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						setVisibility(VISIBLE);
					}
	        });
	        ObjectAnimator anim_num_layout = GiftAnimationUtil.scaleGiftNum(anim_num,endNum);
	        anim_num_layout.addListener(new AnimatorListenerAdapter() {
	        	public void onAnimationRepeat(Animator animation) {
	        		setNumData();
	        	}
			});
	        animatorSet.play(anim_load);
	        animatorSet.play(anim_num_layout);
	        animatorSet.start();
	        return animatorSet;
		}
		
		/**
		 * Called on each repeat of a number animation: from starNum 0 and endNum 2, two calls show
		 * x 2 and leave endNum at 0, which schedules the dismissal.
		 */
		private void setNumData(){
			starNum++;
			endNum--;
			anim_num.setText("x " + starNum);
			
			if(endNum <= 0){
				pollingData();
			}
		}
		
		private void addNumAnimation(int gift_count){
			    if (handler != null) {
					handler.removeCallbacks(runnable);
				}
			    ObjectAnimator anim = GiftAnimationUtil.scaleGiftNum(anim_num,gift_count);
			    anim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationRepeat(Animator animation) {
						setNumData();
					}
				});
			     anim.start();
		}
		
		private void removeAnimation(){
			ObjectAnimator anim2 = GiftAnimationUtil.createFadeAnimator(VodeoGiftFrameLayout.this, 0, -100f,300, 400);
			anim2.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					VodeoGiftFrameLayout.this.removeAllViews();
					// The banner leaves the list view only after the fade ends; its slot was
					// already freed before the fade began.
					VideoGiftListView.this.removeView(VodeoGiftFrameLayout.this);
				}
			});
			anim2.start();
		}
		
		/**
		 * The handler and runnable are created once and reused, so addNumAnimation can cancel the
		 * pending post by reference.
		 */
		private void pollingData(){
			if (handler == null) {
				handler = new Handler();
			}
			
			if (runnable == null) {
				runnable = new Runnable() {
					public void run() {
						handler.removeCallbacks(runnable);
						// Dismisses only if the count is still at zero. pollingAnimationEnd runs
						// before the fade, so the next queued gift can start while this banner
						// fades out.
						if(endNum <= 0){
							pollingAnimationEnd(giftName);
							removeAnimation();
						}
					}
				};
			}
			
			// 延时提交一个Runnable对象到消息队列中
			handler.postDelayed(runnable, delayMillis);
		}
		
		public abstract void pollingAnimationEnd(String channel);
	}
}
