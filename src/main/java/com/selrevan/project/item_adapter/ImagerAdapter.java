/*
 * Base adapter for an image grid whose items are text snippets containing an image address,
 * usually a whole img tag. Each row gets a new ImageView that the subclass configures in
 * setImageViewData, after which Glide loads the first image URL found in the item text.
 */
package com.selrevan.project.item_adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片网格适配器。每项是一段含图片地址的文本（通常是整个img标签），
 * 每行新建一个ImageView，先交给setImageViewData设置，再加载从文本中取出的图片地址。
 */
public abstract class ImagerAdapter extends BaseAdapter {
	private Context context;
	private List<String> imgList;

	public ImagerAdapter(Context context, List<String> imgList) {
		this.context = context;
		this.imgList = imgList;
	}

	@Override
	public int getCount() {
		return imgList.size();
	}

	@Override
	public Object getItem(int position) {
		return imgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is made every time and convertView is ignored, so rows are never
		// recycled.
		ImageView imageView = new ImageView(context);
		String item = imgList.get(position);
		// Runs before the load starts, so size or scale settings from the subclass are in place
		// when Glide loads the image.
		setImageViewData(position, item, imageView);
		Glide.with(context).load(regularImgUrl(item)).into(imageView);
		return imageView;
	}

	/**
	 * 取出第一个以jpg/gif/png/jpeg结尾的http(s)地址，没有则为null
	 */
	private String regularImgUrl(String content) {
		// The greedy [^\s]* stops at whitespace and then backs off to the last
		// .jpg/.gif/.png/.jpeg, so in a src="..." attribute the closing quote is left out.
		// Matching is case-sensitive.
		Matcher matcher = Pattern.compile("(https|http):\\/\\/[^\\s]*\\.(jpg|gif|png|jpeg)").matcher(content);
		if (matcher.find()) {
			return matcher.group(0);
		}
		return null;
	}

	/**
	 * 设置一个图片控件，item为该项原文
	 */
	public abstract void setImageViewData(int position, String item, ImageView imageView);
}
