/*
 * ScrollView that never scrolls by itself to bring a focused child into view.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 文章详情的ScrollView：子控件（如加载完成的WebView）获得焦点时不自动滚动过去，页面保持在原位置。
 */
public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		// A zero delta means requests to show a child's rectangle, such as on focus change, leave
		// the scroll position unchanged.
		return 0;
	}
}
