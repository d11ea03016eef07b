/*
 * Acts as a chooser for changing the head image. The photograph and album buttons each return
 * RESULT_OK with a type extra on the launching intent: "0" for camera, "1" for album. Tapping the
 * background or cancel finishes without setting a result, so the caller gets the default cancelled
 * result.
 */
package com.selrevan.project.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selrevan.project.R;

public class HeadImgModifyActivity extends Activity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_img_modify);
		
		setClickEvent();
	}
	 
	/**
	 * 设置点击事件
	 */
	private void setClickEvent() {
		// The root layout is clickable, so a tap outside the options dismisses the screen like
		// cancel.
		findViewById(R.id.activity_head_img_modify_rootlayout).setOnClickListener(this);
		findViewById(R.id.activity_head_img_modify_photograph).setOnClickListener(this);
		findViewById(R.id.activity_head_img_modify_photoalbum).setOnClickListener(this);
		findViewById(R.id.activity_head_img_modify_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {//取消
		case R.id.activity_head_img_modify_rootlayout:
		case R.id.activity_head_img_modify_cancel:
			finish();
			break;
		case R.id.activity_head_img_modify_photograph://拍照
			Intent intent = getIntent();
			intent.putExtra("type", "0");
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.activity_head_img_modify_photoalbum://相册
			Intent intent2 = getIntent();
			intent2.putExtra("type", "1");
			this.setResult(RESULT_OK, intent2);
			finish();
			break;
		default:
			break;
		}
	}

}
