/*
 * A ViewPager that turns its own pages on a timer posted to its message queue. scrollRunnable
 * moves to the next page, wrapping to the first after the last, and then reposts itself. start and
 * stop add and remove that runnable. dispatchTouchEvent pauses scrolling on finger down and
 * resumes it on up or cancel, but only when the touch caused the pause.
 */
package com.selrevan.project.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自动轮播的ViewPager：startAutoScroll后每隔interval毫秒翻到下一页，直到stopAutoScroll。
 * 手指按下时暂停，抬起后继续。
 */
public class AutoScrollViewPager extends ViewPager {
	private long interval = 3000;
	private boolean isAutoScroll = false;
	/**
	 * True only between a down that paused auto-scroll and the matching up or cancel.
	 */
	private boolean isStopByTouch = false;

	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			// With no adapter or only one page, the page does not move, but the runnable still
			// reposts so the timer keeps running.
			if (adapter != null && adapter.getCount() > 1) {
				int next = getCurrentItem() + 1;
				// With a count of 3 and current item 2, next is 3, so it wraps to 0 with a smooth
				// scroll.
				setCurrentItem(next < adapter.getCount() ? next : 0, true);
			}
			// interval is read on every run, so setInterval takes effect from the next tick.
			postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 翻页间隔，毫秒
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * 开始自动翻页（重复调用只保留一个计时）
	 */
	public void startAutoScroll() {
		isAutoScroll = true;
		// Removing first means repeated calls never stack two timers.
		removeCallbacks(scrollRunnable);
		postDelayed(scrollRunnable, interval);
	}

	public void stopAutoScroll() {
		isAutoScroll = false;
		removeCallbacks(scrollRunnable);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// A down while not auto-scrolling leaves the flag false, so the later up does not start
		// scrolling.
		if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
			isStopByTouch = true;
			stopAutoScroll();
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStopByTouch) {
			isStopByTouch = false;
			startAutoScroll();
		}
		return super.dispatchTouchEvent(ev);
	}
}
