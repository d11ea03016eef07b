/*
 * View whose height is set either to the system status bar height or to zero. setSystemHead needs
 * layout params that already exist, so the view must be inflated or added to a parent first.
 * setHead makes the status and navigation bars translucent on KitKat and later.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * 状态栏控制
 *
 */
public class SystemHeadView extends View{

	public SystemHeadView(Context context) {
		super(context);
	}

	public SystemHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SystemHeadView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 状态栏设置
	 */
	public void setSystemHead(boolean isSystemHeight){
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		// 状态栏高度
		if(isSystemHeight){
			layoutParams.height = getStatusBarHeight();  
		}else{
			layoutParams.height = 0;
		}
		this.setLayoutParams(layoutParams);
	}
	
	/**
	 * 获取状态栏高度
	 * 
	 * @return
	 */
	public int getStatusBarHeight() {
		int result = 0;
		try {
			// Reads the internal dimen id by reflection and converts it to pixels. Any failure is
			// printed and the height stays 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 半透明设置
	 * 
	 * @param window
	 */
	public static void setHead(Window window) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

}
