/*
 * Converts between dp and px using the display density, rounding by adding 0.5 before truncating.
 */
package com.selrevan.project.widget;

import android.content.Context;

/**
 * dp与px互转，四舍五入到整数
 */
public class DisplayUtil {

	/**
	 * dp转px，例如密度3.0时32.5dp为98px
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * px转dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// At density 3.0, 98px gives 32.67 + 0.5 = 33.17, which truncates to 33dp.
		return (int) (pxValue / scale + 0.5f);
	}
}
