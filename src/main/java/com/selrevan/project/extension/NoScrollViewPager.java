/*
 * ViewPager whose swipe paging can be switched off; while it is off, pages change only through
 * setCurrentItem.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止手指滑动翻页的ViewPager，禁止后只能用setCurrentItem切换
 */
public class NoScrollViewPager extends ViewPager {
	private boolean noScroll = false;

	public NoScrollViewPager(Context context) {
		super(context);
	}

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (noScroll) {
			// When swiping is off, the pager consumes no touch events, so it never starts a drag.
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (noScroll) {
			// Never intercepting while swiping is off leaves touches to the page's children.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
