/* Stand-in for baoyz's SwipeMenuItem: one button of a row's swipe menu (title, colours, size and width). */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	String title;
	int titleColor;
	int titleSize;
	Drawable background;
	int width;

	public SwipeMenuItem(Context context) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleColor(int color) {
		titleColor = color;
	}

	public void setTitleSize(int size) {
		titleSize = size;
	}

	public void setBackground(Drawable drawable) {
		background = drawable;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
