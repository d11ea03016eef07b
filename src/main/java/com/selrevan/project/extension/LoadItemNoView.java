/*
 * Inflates the empty-data layout and calls onShowView from the constructor. Subclass field
 * initializers have not run yet at that point, so onShowView can rely only on viewItemNo and
 * context.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.selrevan.project.R;

/**
 * 数据为空时提示用户没有数据显示view
 *
 */
public abstract class LoadItemNoView{
	public View viewItemNo;
	public Context context;
	
	public LoadItemNoView(Context _context){
		context = _context;
		viewItemNo = LayoutInflater.from(context).inflate(R.layout.load_item_no_view, null, false);
		onShowView();
	}
	
	public abstract void onShowView();
	
	public abstract void onHideView();
}
