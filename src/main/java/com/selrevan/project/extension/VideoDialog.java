/*
 * Abstract confirm dialog. Each constructor builds and shows at once a non-cancelable AlertDialog
 * whose content is a custom layout with a message and two buttons. Taps are passed with the
 * builder and dialog to determineOnClick and cancelOnClick. Neither handler dismisses, so
 * subclasses must close the dialog themselves. The boolean variant can hide the cancel button and
 * its divider and relabel the confirm button.
 */
package com.selrevan.project.extension;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selrevan.project.R;

/**
 * 对话框显示
 *
 */
public abstract class VideoDialog {
	private Context context;
	/**
	 * Default text, which both constructors overwrite with their title argument.
	 */
	public String title = "是否结束直播 ?";
	public AlertDialog.Builder bd;
	public AlertDialog di;

	public abstract void determineOnClick(final AlertDialog.Builder bd,final AlertDialog di);

	public abstract void cancelOnClick(final AlertDialog.Builder bd,final AlertDialog di);

	public VideoDialog(Context _context, String _title) {
		context = _context;
		title = _title;
		// The dialog is shown during construction, so context must be able to show a dialog at
		// that moment.
		LoginMessage();
	}
	
	public VideoDialog(Context _context, String _title, boolean isHideBut) {
		context = _context;
		title = _title;
		LoginMessage(isHideBut);
	}

	/**
	 * 对话框显示消息
	 */
	public void LoginMessage() {
		// dialog参数设置
		bd = new AlertDialog.Builder(context); 		// 创建构造器
		bd.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_video_live_layout, null);
		view.setBackgroundDrawable(new BitmapDrawable());

		TextView dialogTitle = (TextView) view.findViewById(R.id.tv_dialog_content);
		TextView but = (TextView) view.findViewById(R.id.but_dialog_determine);
		TextView cancel = (TextView) view.findViewById(R.id.but_dialog_cancel);

		dialogTitle.setText(title);

		bd.create();
		// show() creates and displays its own dialog; the dialog from the create() call above is
		// discarded.
		di = bd.show();
		di.getWindow().setBackgroundDrawable(new BitmapDrawable());
		di.getWindow().setDimAmount(0.5f);
		// The view is set after show and replaces the builder's content. The transparent window
		// background removes the default frame.
		di.getWindow().setContentView(view);

		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				determineOnClick(bd, di);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelOnClick(bd, di);
			}
		});
	}
	
	/**
	 * 对话框显示消息
	 * @param isHideBut 是否隐藏取消
	 */
	public void LoginMessage(boolean isHideBut) {
		// dialog参数设置
		bd = new AlertDialog.Builder(context); 		// 创建构造器
		bd.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_video_live_layout, null);
		view.setBackgroundDrawable(new BitmapDrawable());

		TextView dialogTitle = (TextView) view.findViewById(R.id.tv_dialog_content);
		TextView but = (TextView) view.findViewById(R.id.but_dialog_determine);
		TextView cancel = (TextView) view.findViewById(R.id.but_dialog_cancel);

		dialogTitle.setText(title);
		if(isHideBut){
			// Hides the divider together with the cancel button, leaving one confirm button.
			view.findViewById(R.id.v_but_line).setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			but.setText("确定");
		}
		
		bd.create();
		di = bd.show();
		di.getWindow().setBackgroundDrawable(new BitmapDrawable());
		di.getWindow().setDimAmount(0.5f);
		di.getWindow().setContentView(view);

		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				determineOnClick(bd, di);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelOnClick(bd, di);
			}
		});
	}
}
