/*
 * Shows or removes an empty-data placeholder in a FrameLayout or LinearLayout based on a list
 * size. It returns the placeholder that the caller must pass back on the next call. A size of zero
 * or less creates a placeholder, replacing any previous one. A positive size removes it and
 * returns null.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class LoadDataView {
	
	/**
	 * 数据为空时提示用户没有数据显示view
	 * 
	 * @param frameLayout view容器
	 * @param listsize view显示条件
	 * @param viewItemNo 加载的View
	 */
	public static LoadItemNoView loadItemNoView(final Context context,final FrameLayout frameLayout,int listsize,LoadItemNoView viewItemNo){
		if(listsize<=0){ //没有数据显示提示view
			//加载view
			if(viewItemNo==null){
				// Creating the object attaches it, because the LoadItemNoView constructor calls
				// onShowView. Inside this anonymous class, viewItemNo names the inherited inflated
				// View, not the parameter.
				viewItemNo = new LoadItemNoView(context) {
					@Override
					public void onShowView() {
						viewItemNo.setVisibility(View.VISIBLE);
						frameLayout.addView(viewItemNo);
					}

					@Override
					public void onHideView() {
						frameLayout.removeView(viewItemNo);
					}
				};
			}else{ //再次加载没数据提示view
				viewItemNo.onHideView();
				// Recursing with null detaches the old view and attaches a fresh one, so repeated
				// empty calls keep a single placeholder.
				viewItemNo = loadItemNoView(context, frameLayout,listsize, null);
			}
		}else{//有数据隐藏提示view
			if(viewItemNo!=null){
				viewItemNo.onHideView();
				viewItemNo = null;
			}
		}
		return viewItemNo;
	}
	
	/**
	 * 数据为空时提示用户没有数据显示view（LinearLayout作为容器）
	 * 
	 * @param linearLayout view容器
	 * @param listsize view显示条件
	 * @param viewItemNo 加载的View
	 */
	public static LoadItemNoView loadItemNoView(final Context context,final LinearLayout linearLayout,int listsize,LoadItemNoView viewItemNo){
		if(listsize<=0){ //没有数据显示提示view
			//加载view
			if(viewItemNo==null){
				// Same flow as the FrameLayout version; the LinearLayout appends the placeholder
				// after its existing children.
				viewItemNo = new LoadItemNoView(context) {
					@Override
					public void onShowView() {
						viewItemNo.setVisibility(View.VISIBLE);
						linearLayout.addView(viewItemNo);
					}

					@Override
					public void onHideView() {
						linearLayout.removeView(viewItemNo);
					}
				};
			}else{ //再次加载没数据提示view
				viewItemNo.onHideView();
				viewItemNo = loadItemNoView(context, linearLayout,listsize, null);
			}
		}else{//有数据隐藏提示view
			if(viewItemNo!=null){
				viewItemNo.onHideView();
				viewItemNo = null;
			}
		}
		return viewItemNo;
	}

}
