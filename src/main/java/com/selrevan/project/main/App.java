/*
 * Keeps app-wide references that screens reach through the Application object, namely the main
 * screen and the open letter list, and sets up the shared image loader once when the process
 * starts.
 */
package com.selrevan.project.main;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selrevan.project.letter.LetterActivity;

/**
 * 应用入口：保存主界面，全局初始化图片加载
 */
public class App extends Application {
	/**
	 * 主界面，MainActivity.onCreate 时设置
	 */
	public MainActivity mainActivity;
	/**
	 * 打开着的私信列表（私信详情把收到的消息转给它），没有时为null
	 */
	public LetterActivity letterActivity;

	public void setLetterActivity(LetterActivity letterActivity) {
		this.letterActivity = letterActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Uses the default configuration; ImageLoader.getInstance() calls elsewhere, such as the
		// book cover in BookDetailActivity, depend on this init having run.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
