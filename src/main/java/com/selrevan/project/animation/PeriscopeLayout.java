/*
 * Spawns floating hearts over this RelativeLayout. Each addHeart call adds an ImageView holding a
 * HeartDrawable of a random color from HEART_COLORS at the bottom centre. It runs a 500 ms
 * grow-and-fade-in, then a 3000 ms curved flight toward a random point on the top edge while
 * fading out. The view is removed when the whole sequence ends. The flight's endpoints come from
 * the size recorded in onSizeChanged and the heart size computed in init, so addHeart should be
 * called after the layout has been measured.
 */
package com.selrevan.project.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * 点赞飘心：每次addHeart从底部中间冒出一颗随机颜色的心，放大显现后沿三阶贝塞尔曲线飘到顶部，边飘边淡出，结束后移除。
 */
public class PeriscopeLayout extends RelativeLayout {

	private static final int[] HEART_COLORS = {
			0xFFF76408, 0xFFD94332, 0xFFFF5C8A, 0xFFFFB22D, 0xFF18B5EE, 0xFF22AC38, 0xFFA05CE6
	};

	/**
	 * One generator shared by the color pick, the end x and both curve points of every heart.
	 */
	private Random random = new Random();
	private int mWidth;
	private int mHeight;
	/**
	 * Heart size in pixels, fixed once in init and used both for the layout params and for the
	 * flight endpoints.
	 */
	private int dWidth;
	private int dHeight;

	public PeriscopeLayout(Context context) {
		super(context);
		init();
	}

	public PeriscopeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PeriscopeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		// Converts 30 x 27 dp to pixels, rounded to the nearest pixel; at density 1.5 this gives
		// 45.5 → 45 and 41 → 41.
		dWidth = (int) (30 * density + 0.5f);
		dHeight = (int) (27 * density + 0.5f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Kept so getBezierValueAnimator and getPointF can place points inside the current bounds.
		mWidth = w;
		mHeight = h;
	}

	/**
	 * 添加一颗心并开始动画
	 */
	public void addHeart() {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(new HeartDrawable(HEART_COLORS[random.nextInt(HEART_COLORS.length)]));
		// Bottom-centre placement is only where the heart sits during the enter phase; the flight
		// then moves it with setX/setY.
		LayoutParams lp = new LayoutParams(dWidth, dHeight);
		lp.addRule(CENTER_HORIZONTAL, TRUE);
		lp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		addView(imageView, lp);

		AnimatorSet set = new AnimatorSet();
		// The end listener is attached to the outer set, so the view is removed only after both
		// the enter and the flight phases have finished.
		set.playSequentially(getEnterAnimator(imageView), getBezierValueAnimator(imageView));
		set.addListener(new EndAnimatorListener(imageView));
		set.start();
	}

	/**
	 * 出现：从0.2倍大小、半透明放大到原样
	 */
	private AnimatorSet getEnterAnimator(View target) {
		ObjectAnimator alpha = ObjectAnimator.ofFloat(target, View.ALPHA, 0.2f, 1f);
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 0.2f, 1f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.2f, 1f);
		AnimatorSet enter = new AnimatorSet();
		enter.setDuration(500);
		enter.setInterpolator(new LinearInterpolator());
		enter.playTogether(alpha, scaleX, scaleY);
		return enter;
	}

	/**
	 * 飘动：起点为底部中间，终点为顶部随机位置，两个控制点分别在下半部和上半部随机取
	 */
	private ValueAnimator getBezierValueAnimator(final View target) {
		// The first point passed to BezierEvaluator is taken from the lower half of the layout and
		// the second from the upper half.
		BezierEvaluator evaluator = new BezierEvaluator(getPointF(2), getPointF(1));
		// The start is the bottom-centre slot: width 1080 and dWidth 90 give x = 495. The end x is
		// random in [0, mWidth - dWidth). Math.max(1, ...) keeps nextInt's bound positive when the
		// layout is not yet measured or is narrower than a heart, which gives x = 0.
		ValueAnimator animator = ValueAnimator.ofObject(evaluator,
				new PointF((mWidth - dWidth) / 2f, mHeight - dHeight),
				new PointF(random.nextInt(Math.max(1, mWidth - dWidth)), 0));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PointF pointF = (PointF) animation.getAnimatedValue();
				target.setX(pointF.x);
				target.setY(pointF.y);
				// Fades from fully opaque to transparent over the flight, replacing the alpha of 1
				// left by the enter animator.
				target.setAlpha(1 - animation.getAnimatedFraction());
			}
		});
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.setDuration(3000);
		return animator;
	}

	/**
	 * scale为2时在下半部取点，为1时在上半部取点
	 */
	private PointF getPointF(int scale) {
		PointF pointF = new PointF();
		// x lies in [0, mWidth - 100). The floor of 1 again avoids a non-positive bound for
		// nextInt.
		pointF.x = random.nextInt(Math.max(1, mWidth - 100));
		// Integer division by scale. With height 1600, scale 2 gives nextInt(1500) / 2 in [0,
		// 749], and the next step shifts it to [800, 1549]. Scale 1 gives [0, 1499].
		pointF.y = random.nextInt(Math.max(1, mHeight - 100)) / scale;
		if (scale == 2) {
			pointF.y += mHeight / 2f;
		}
		return pointF;
	}

	private class EndAnimatorListener extends AnimatorListenerAdapter {
		private View target;

		EndAnimatorListener(View target) {
			this.target = target;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			super.onAnimationEnd(animation);
			// Without this, every heart's ImageView would stay as a child of the layout after its
			// animation.
			removeView(target);
		}
	}

	/**
	 * 用四段贝塞尔曲线画的实心心形，填满bounds
	 */
	private static class HeartDrawable extends Drawable {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Path path = new Path();

		HeartDrawable(int color) {
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			float l = bounds.left;
			float t = bounds.top;
			float w = bounds.width();
			float h = bounds.height();
			// Rebuilt on each bounds change so the shape always fills the current bounds. The
			// outline starts at the top notch (w/2, h/5), draws the left lobe down to the bottom
			// tip (w/2, h), and draws the right lobe with mirrored fractions (5/14 ↔ 9/14, 1/28 ↔
			// 27/28) back to the notch.
			path.reset();
			path.moveTo(l + w / 2f, t + h / 5f);
			path.cubicTo(l + 5 * w / 14f, t, l, t + h / 15f, l + w / 28f, t + 2 * h / 5f);
			path.cubicTo(l + w / 14f, t + 2 * h / 3f, l + 3 * w / 7f, t + 5 * h / 6f, l + w / 2f, t + h);
			path.cubicTo(l + 4 * w / 7f, t + 5 * h / 6f, l + 13 * w / 14f, t + 2 * h / 3f, l + 27 * w / 28f, t + 2 * h / 5f);
			path.cubicTo(l + w, t + h / 15f, l + 9 * w / 14f, t, l + w / 2f, t + h / 5f);
			path.close();
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the edges are anti-aliased and setAlpha can change
			// the paint.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public int getIntrinsicWidth() {
			// No intrinsic size, so the drawable just fills whatever bounds the ImageView gives
			// it; here that is the dWidth x dHeight slot.
			return -1;
		}

		@Override
		public int getIntrinsicHeight() {
			return -1;
		}
	}
}
