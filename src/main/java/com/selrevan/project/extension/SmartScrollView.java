/*
 * ScrollView that tells a listener when a vertical scroll reaches the top or the bottom of its
 * single child.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 能通知滚动到顶部或底部的ScrollView
 */
public class SmartScrollView extends ScrollView {
	private ISmartScrollChangedListener mSmartScrollChangedListener;

	public SmartScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface ISmartScrollChangedListener {
		/**
		 * 滚动到底部时
		 */
		void onScrolledToBottom();

		/**
		 * 滚动到顶部时
		 */
		void onScrolledToTop();
	}

	public void setScanScrollChangedListener(ISmartScrollChangedListener smartScrollChangedListener) {
		mSmartScrollChangedListener = smartScrollChangedListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Does nothing without a listener, and nothing for changes that leave the vertical offset
		// the same.
		if (mSmartScrollChangedListener == null || t == oldt) {
			return;
		}
		View child = getChildAt(0);
		// Top is checked first, so a child shorter than the view reports top rather than bottom.
		if (t <= 0) {
			mSmartScrollChangedListener.onScrolledToTop();
		} else if (child != null && t + getHeight() >= child.getHeight()) {
			mSmartScrollChangedListener.onScrolledToBottom();
		}
	}
}
