/*
 * Static builders for a gift banner's animators: a horizontal fly-in, a repeated scale pulse for
 * the count text, and a delayed upward fade. startAnimation chains the first two into a set that
 * is returned unstarted.
 */
package com.selrevan.project.extension;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;
import android.widget.TextView;

/**
 * 礼物动画：飞入、数量缩放、淡出上移
 */
public class GiftAnimationUtil {

	/**
	 * 从左向右飞入（水平位移 start 到 end）
	 */
	public static ObjectAnimator createFlyFromLtoR(View target, float start, float end, int duration, TimeInterpolator interpolator) {
		// Animated by property name, so the target must expose a float translationX setter, which
		// every View has.
		ObjectAnimator anim = ObjectAnimator.ofFloat(target, "translationX", start, end);
		anim.setInterpolator(interpolator);
		anim.setDuration(duration);
		return anim;
	}

	/**
	 * 数量文字缩放一次接一次，重复 num 次（每次重复回调 onAnimationRepeat）
	 */
	public static ObjectAnimator scaleGiftNum(TextView target, int num) {
		// Each pass jumps to 1.7x, shrinks to 0.8x, then settles at normal size.
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.7f, 0.8f, 1f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.7f, 0.8f, 1f);
		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY);
		anim.setDuration(480);
		// The repeat count is in addition to the first run: num = 2 gives three pulses, about 1440
		// ms.
		anim.setRepeatCount(num);
		return anim;
	}

	/**
	 * 竖直位移 start 到 end 并淡出，延时 delay 后开始
	 */
	public static ObjectAnimator createFadeAnimator(View target, float start, float end, int duration, int delay) {
		PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", start, end);
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(target, translationY, alpha);
		// The delay counts from start() and comes before the duration.
		anim.setStartDelay(delay);
		anim.setDuration(duration);
		return anim;
	}

	/**
	 * 先飞入再数量缩放的组合（不启动）
	 */
	public static AnimatorSet startAnimation(ObjectAnimator flyIn, ObjectAnimator scaleNum) {
		AnimatorSet set = new AnimatorSet();
		// scaleNum begins only once flyIn has ended. The caller must start the set and run any
		// fade separately.
		set.play(scaleNum).after(flyIn);
		return set;
	}
}
