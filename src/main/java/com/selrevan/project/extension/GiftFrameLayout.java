/*
 * Inflates a gift banner into this frame layout and builds its entry animation from two animators
 * made by GiftAnimationUtil. One moves the content container from -400 to 0 over 1000 ms with an
 * overshoot interpolator. The other scales the count label and raises the shown count on each
 * repeat. startAnimation returns the combined AnimatorSet. isShowing turns true when the move
 * starts, and both it and starNum are reset when the set ends.
 */
package com.selrevan.project.extension;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrevan.project.R;

public class GiftFrameLayout extends FrameLayout {
	private LayoutInflater mInflater;

	/**
	 * Count shown after "x". It is pre-incremented on each repeat of the label animation, so the
	 * first repeat shows "x  2". It is reset to 1 when the set ends.
	 */
	int starNum = 1;
	private TextView anim_num;
	int repeatCount = 0;

	public GiftFrameLayout(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		initView();
	}

	public GiftFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		initView();
	}

	public GiftFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		initView();
	}

	private void initView() {
		// Inflated without attaching so the layout params are generated for this parent, then
		// added by addView. anim_rl and anim_num are looked up here once and reused by every later
		// startAnimation call.
		View view = mInflater.inflate(
				R.layout.video_item_gift_layout, this, false);
		anim_rl = (FrameLayout) view.findViewById(R.id.gift_item_content_view);
		anim_num = (TextView) view.findViewById(R.id.gift_item_num);
		view.findViewById(R.id.video_gift_backe_color).setAlpha(0.3f);
		addView(view);
	}

	public void hideView() {
	}

	public boolean isShowing() {
		return isShowing;
	}

	private boolean isShowing = false;
	private FrameLayout anim_rl;

	public AnimatorSet startAnimation(int repeatCount) {
		hideView();
		ObjectAnimator animator1 = GiftAnimationUtil
				.createFlyFromLtoR(anim_rl, -400F, 0F, 1000,
						new OvershootInterpolator());
		animator1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				setVisibility(View.VISIBLE);
				isShowing = true;
			}
		});
		// The repeatCount parameter shadows the field of the same name, so the value handed to
		// scaleGiftNum is the caller's argument.
		ObjectAnimator animator2 = GiftAnimationUtil.scaleGiftNum(
				anim_num, repeatCount);
		animator2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationRepeat(Animator arg0) {
				anim_num.setText("x  " + (++starNum));
			}
		});
		ObjectAnimator translateY = GiftAnimationUtil
				.createFadeAnimator(this, 0f, -100f, 300, 400);
		translateY.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
			}
		});
		ObjectAnimator translateYr = GiftAnimationUtil
				.createFadeAnimator(this, 100f, 0f, 20, 0);

		AnimatorSet startAnimation = GiftAnimationUtil.startAnimation(
				animator1, animator2);
		startAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Resetting here makes the next run count up from 1 again, independent of how many
				// repeats the previous run had.
				starNum = 1;
				isShowing = false;
			}
		});
		return startAnimation;
	}
}
