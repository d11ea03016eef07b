/*
 * SwipeMenuListView that measures tall enough to show every row, so an enclosing ScrollView does
 * the scrolling.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * 放在ScrollView里的侧滑菜单列表：高度撑开到显示全部行，由外层滚动
 */
public class MySwipeMenuListView extends SwipeMenuListView {

	public MySwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec. AT_MOST with that
		// bound lets the list size itself to all its rows instead of a single screen.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
