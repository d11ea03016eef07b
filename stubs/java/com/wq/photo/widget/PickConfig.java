/* Stand-in for the wq photo picker's PickConfig: its Builder collects the options and build() opens the pick screen
 * (PickPhotoActivity, which must be declared in the manifest) with startActivityForResult(…, 10607). The screen
 * answers RESULT_OK with the chosen file paths as an ArrayList<String> extra "data". Crop and camera options are
 * accepted but the stand-in offers neither. */
package com.wq.photo.widget;

import android.app.Activity;
import android.content.Intent;

public class PickConfig {
	public static final int MODE_SINGLE_PICK = 1;
	public static final int MODE_MULTIP_PICK = 2;

	static final int PICK_REQUEST_CODE = 10607;
	static final String EXTRA_MODE = "pick_mode";
	static final String EXTRA_MAX = "max_pick_size";
	static final String EXTRA_SPAN = "span_count";
	static final String EXTRA_ACTION_BAR_COLOR = "action_bar_color";
	static final String EXTRA_STATUS_BAR_COLOR = "status_bar_color";

	private PickConfig() {
	}

	public static class Builder {
		private final Activity activity;
		private boolean needCrop;
		private boolean needCamera;
		private boolean squareCrop;
		private int actionBarColor = 0xfff76408;
		private int statusBarColor = 0xfff76408;
		private int maxPickSize = 9;
		private int spanCount = 4;
		private int pickMode = MODE_SINGLE_PICK;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder isneedcrop(boolean crop) {
			needCrop = crop;
			return this;
		}

		public Builder actionBarcolor(int color) {
			actionBarColor = color;
			return this;
		}

		public Builder statusBarcolor(int color) {
			statusBarColor = color;
			return this;
		}

		public Builder isneedcamera(boolean camera) {
			needCamera = camera;
			return this;
		}

		public Builder isSqureCrop(boolean square) {
			squareCrop = square;
			return this;
		}

		public Builder maxPickSize(int size) {
			maxPickSize = size;
			return this;
		}

		public Builder spanCount(int count) {
			spanCount = count;
			return this;
		}

		public Builder pickMode(int mode) {
			pickMode = mode;
			return this;
		}

		public PickConfig build() {
			Intent intent = new Intent(activity, PickPhotoActivity.class);
			intent.putExtra(EXTRA_MODE, pickMode);
			intent.putExtra(EXTRA_MAX, maxPickSize);
			intent.putExtra(EXTRA_SPAN, spanCount);
			intent.putExtra(EXTRA_ACTION_BAR_COLOR, actionBarColor);
			intent.putExtra(EXTRA_STATUS_BAR_COLOR, statusBarColor);
			activity.startActivityForResult(intent, PICK_REQUEST_CODE);
			return new PickConfig();
		}
	}
}
