/* Stand-in for sevenheaven's SegmentControl: a row of segments, the first one selected. Tapping a segment selects it
 * and calls the listener with its index. The segment texts come from the layout: android:text, or an attribute
 * named "texts", with the texts separated by '|' (e.g. android:text="已发布|草稿箱"). */
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Segments are TextViews built once in the constructor from the layout texts, and no public method
 * adds or renames them later; the selected segment is filled with the accent color and white text,
 * the others show accent text on a clear background, and with no texts the row stays empty.
 */
public class SegmentControl extends LinearLayout {
	public interface OnSegmentControlClickListener {
		void onSegmentControlClick(int index);
	}

	private static final int COLOR = Color.parseColor("#f76408");

	private OnSegmentControlClickListener listener;
	private int selected;

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		GradientDrawable border = new GradientDrawable();
		border.setStroke(dp(1), COLOR);
		border.setCornerRadius(dp(4));
		setBackground(border);
		String texts = texts(context, attrs);
		if (texts != null) {
			for (String text : texts.split("\\|")) {
				addSegment(context, text);
			}
		}
		select(0);
	}

	public void setOnSegmentControlClickListener(OnSegmentControlClickListener l) {
		listener = l;
	}

	private void addSegment(Context context, String text) {
		final int index = getChildCount();
		TextView segment = new TextView(context);
		segment.setText(text);
		segment.setGravity(Gravity.CENTER);
		segment.setSingleLine(true);
		segment.setPadding(dp(12), dp(6), dp(12), dp(6));
		segment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(index);
				if (listener != null) {
					listener.onSegmentControlClick(index);
				}
			}
		});
		addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
	}

	private void select(int index) {
		selected = index;
		for (int i = 0; i < getChildCount(); i++) {
			TextView segment = (TextView) getChildAt(i);
			boolean on = i == selected;
			segment.setSelected(on);
			segment.setTextColor(on ? Color.WHITE : COLOR);
			segment.setBackgroundColor(on ? COLOR : Color.TRANSPARENT);
		}
	}

	private static String texts(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return null;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
		CharSequence text = a.getText(0);
		a.recycle();
		if (text != null) {
			return text.toString();
		}
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("texts".equals(attrs.getAttributeName(i))) {
				int res = attrs.getAttributeResourceValue(i, 0);
				return res != 0 ? context.getString(res) : attrs.getAttributeValue(i);
			}
		}
		return null;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}
}
