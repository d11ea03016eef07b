/*
 * Shows a custom-layout AlertDialog with a message and a confirm button, in two variants: a
 * non-cancelable prompt with a title, and a cancelable error dialog. Subclasses supply the confirm
 * and cancel actions through the two abstract methods, which receive the builder and the shown
 * dialog so they can dismiss it. isCancel, set by a constructor or directly, decides whether the
 * cancel button gets a listener. Each show call replaces bd and di, so both always refer to the
 * most recent dialog.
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
 * 描述：弹出[提示][错误]信息公共类
 */
public abstract class DialogMessage {

    private Context context;
    /**
     * 是否设置取消按钮
     */
    public boolean isCancel = false;
    /**
     * 弹窗提示标题
     */
    public String title = "提示";
    /**
     * Builder and dialog from the latest show call; handed to the button callbacks.
     */
    public AlertDialog.Builder bd;
    public AlertDialog di;

    public DialogMessage(Context _context) {
        context = _context;
    }

    public DialogMessage(Context _context, String _title) {
        context = _context;
        title = _title;
    }

    public DialogMessage(Context _context, boolean _isCancel) {
        context = _context;
        isCancel = _isCancel;
    }

    public DialogMessage(Context _context, String _title, boolean _isCancel) {
        context = _context;
        isCancel = _isCancel;
        title = _title;
    }

    /**
     * 显示提示弹窗消息
     */
    public void LoginMessage(String msg) {
        bd = new AlertDialog.Builder(context);
        // Back and outside taps cannot close this dialog, so a button callback must dismiss di.
        bd.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.activity_dialog, null); //引入自定义布局
        TextView dialogTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        TextView content = (TextView) view.findViewById(R.id.tv_dialog_content);
        TextView but = (TextView) view.findViewById(R.id.but_dialog_determine);
        TextView cancel = (TextView) view.findViewById(R.id.but_dialog_cancel);
        content.setText(msg);
        dialogTitle.setText(title);
        bd.create();
        // show() builds and displays the dialog that di refers to.
        di = bd.show();
        // The transparent background lets the custom layout draw its own frame; the content view
        // is set after show, once the window exists.
        di.getWindow().setBackgroundDrawable(new BitmapDrawable());
        di.getWindow().setDimAmount(0.5f);//设置屏幕灰度
        di.getWindow().setContentView(view);  //引用view
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                determineOnClick(bd, di);
            }
        });

        // With isCancel false the cancel button gets no listener, and its visibility stays as the
        // layout defines it.
        if (isCancel) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelOnClick(bd, di);
                }
            });

        }
    }

    /**
     * 显示Error弹窗消息
     */
    public void ErrorMessage(String msg) {
        bd = new AlertDialog.Builder(context);
        // Cancelable, so back or an outside tap closes the dialog without calling either callback.
        bd.setCancelable(true);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_error, null); //引入自定义布局
        TextView content = (TextView) view.findViewById(R.id.tv_dialog_error_content);
        TextView but = (TextView) view.findViewById(R.id.but_dialog_error_determine);
        TextView cancel = (TextView) view.findViewById(R.id.but_dialog_error_cancel);
        View line = view.findViewById(R.id.v_dialog_error_line);
        content.setText(msg);
        bd.create();
        di = bd.show();
        di.getWindow().setBackgroundDrawable(new BitmapDrawable());
        di.getWindow().setDimAmount(0.5f);//设置屏幕灰度
        di.getWindow().setContentView(view);  //引用view
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                determineOnClick(bd, di);
            }
        });

        // In the error layout the divider and cancel button are shown only here; otherwise the
        // layout's default visibility applies.
        if (isCancel) {
            line.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelOnClick(bd, di);
                }
            });
        }
    }


    //确定按钮点击事件
    public abstract void determineOnClick(AlertDialog.Builder bd, AlertDialog di);

    //取消按钮点击事件
    public abstract void cancelOnClick(AlertDialog.Builder bd, AlertDialog di);
}
