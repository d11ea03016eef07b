/*
 * Supplies banner pages to a ViewPager from a list of maps, building one ImageView per page when
 * asked. Each view loads the entry's "img" path and reports a click with the entry's index and
 * map. A non-empty list reports Integer.MAX_VALUE pages, and positions map to entries by modulo.
 * An empty list reports 0, so instantiateItem is never asked to divide by zero.
 */
package com.selrevan.project.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selrevan.project.interfaces.EventClick;

import java.util.List;
import java.util.Map;

/**
 * 首页广告轮播的适配器。页数近乎无限（Integer.MAX_VALUE），第p页显示第p % n条广告，
 * 点击时回调eventClick(p % n, 该条广告)。
 */
public class ImagePagerAdapter extends PagerAdapter {
	private Context context;
	private List<Map<String, Object>> imageList;
	private EventClick eventClick;

	public ImagePagerAdapter(Context context, List<Map<String, Object>> imageList, EventClick eventClick) {
		this.context = context;
		this.imageList = imageList;
		this.eventClick = eventClick;
	}

	@Override
	public int getCount() {
		// For example, three banners still report Integer.MAX_VALUE pages, so swiping seems
		// endless.
		return imageList.size() > 0 ? Integer.MAX_VALUE : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Position 7 with 3 entries gives index 1.
		final int index = position % imageList.size();
		// The entry is captured here, so a click reports the entry the page was built from.
		final Map<String, Object> item = imageList.get(index);
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// 广告图片取"img"，和首页其它图片一样拼在图片服务器地址后
		ImageLoader.getInstance().displayImage("https://img.stockapp.example/" + String.valueOf(item.get("img")), imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventClick.eventClick(index, item);
			}
		});
		container.addView(imageView);
		// The view itself is the page key, which is why isViewFromObject compares by identity and
		// destroyItem removes it directly.
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
