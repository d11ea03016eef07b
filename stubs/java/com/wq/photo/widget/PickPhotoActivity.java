/* Stand-in for the wq photo picker's pick screen: a grid of the images found in the public DCIM and Pictures folders
 * and the app's own external Pictures folder (newest first). In single-pick mode a tap returns that image; in
 * multi-pick mode taps mark up to maxPickSize images (no limit when it is 0 or less) and 完成 returns them. The
 * answer is RESULT_OK with the file paths as an ArrayList<String> extra "data"; 返回 or Back cancels. */
package com.wq.photo.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Scans up to three folder levels below each root, skipping hidden folders and listing each path
 * once, then sorts newest first by modification time with the path as tie-break. Each grid cell is
 * a square whose side is the screen width divided by the span. Its thumbnail is decoded with the
 * largest power-of-two sample that keeps both sides at least that size: a 4000×3000 image in
 * 270-pixel cells gets sample 8 and decodes to 500×375. A chosen cell is dimmed and shows a check
 * mark, and in multi-pick mode the title counts the chosen images, as in 选择图片 (2/9).
 */
public class PickPhotoActivity extends Activity {
	private final List<String> images = new ArrayList<String>();
	private final ArrayList<String> chosen = new ArrayList<String>();
	private boolean multiple;
	private int maxPick;
	private int cellSize;
	private TextView titleView;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		multiple = intent.getIntExtra(PickConfig.EXTRA_MODE, PickConfig.MODE_SINGLE_PICK) == PickConfig.MODE_MULTIP_PICK;
		maxPick = intent.getIntExtra(PickConfig.EXTRA_MAX, 0);
		int span = Math.max(1, intent.getIntExtra(PickConfig.EXTRA_SPAN, 4));
		int barColor = intent.getIntExtra(PickConfig.EXTRA_ACTION_BAR_COLOR, 0xfff76408);
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(intent.getIntExtra(PickConfig.EXTRA_STATUS_BAR_COLOR, barColor));
		}
		cellSize = getResources().getDisplayMetrics().widthPixels / span;

		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 3);
		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 3);
		scan(getExternalFilesDir(Environment.DIRECTORY_PICTURES), 3);
		Collections.sort(images, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				long diff = new File(b).lastModified() - new File(a).lastModified();
				return diff > 0 ? 1 : diff < 0 ? -1 : a.compareTo(b);
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(barColor);
		TextView back = label("返回");
		titleView = label("");
		TextView done = label("完成");
		done.setVisibility(multiple ? View.VISIBLE : View.GONE);
		bar.addView(back);
		bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		bar.addView(done);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chosen.isEmpty()) {
					Toast.makeText(PickPhotoActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
				} else {
					answer(chosen);
				}
			}
		});

		if (images.isEmpty()) {
			TextView empty = label("没有图片");
			empty.setTextColor(Color.GRAY);
			root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		} else {
			GridView grid = new GridView(this);
			grid.setNumColumns(span);
			adapter = new ImageAdapter();
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					pick(images.get(position));
				}
			});
			root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		}
		setContentView(root);
		updateTitle();
	}

	private void pick(String path) {
		if (!multiple) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(path);
			answer(one);
			return;
		}
		if (chosen.contains(path)) {
			chosen.remove(path);
		} else if (maxPick > 0 && chosen.size() >= maxPick) {
			Toast.makeText(this, "最多选择" + maxPick + "张", Toast.LENGTH_SHORT).show();
			return;
		} else {
			chosen.add(path);
		}
		adapter.notifyDataSetChanged();
		updateTitle();
	}

	private void answer(ArrayList<String> paths) {
		Intent data = new Intent();
		data.putStringArrayListExtra("data", new ArrayList<String>(paths));
		setResult(RESULT_OK, data);
		finish();
	}

	private void updateTitle() {
		String title = "选择图片";
		if (multiple) {
			title += " (" + chosen.size() + (maxPick > 0 ? "/" + maxPick : "") + ")";
		}
		titleView.setText(title);
	}

	private void scan(File dir, int depth) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				if (depth > 0 && !name.startsWith(".")) {
					scan(file, depth - 1);
				}
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")
					|| name.endsWith(".webp") || name.endsWith(".bmp")) {
				String path = file.getAbsolutePath();
				if (!images.contains(path)) {
					images.add(path);
				}
			}
		}
	}

	private TextView label(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(16);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		return view;
	}

	private Bitmap thumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= cellSize && options.outHeight / (sample * 2) >= cellSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(PickPhotoActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				ImageView image = new ImageView(PickPhotoActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				TextView mark = new TextView(PickPhotoActivity.this);
				mark.setText("✓");
				mark.setTextColor(Color.WHITE);
				mark.setBackgroundColor(0xfff76408);
				mark.setGravity(Gravity.CENTER);
				int size = cellSize / 4;
				cell.addView(mark, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
			}
			String path = images.get(position);
			((ImageView) cell.getChildAt(0)).setImageBitmap(thumbnail(path));
			boolean on = chosen.contains(path);
			cell.getChildAt(1).setVisibility(on ? View.VISIBLE : View.GONE);
			cell.getChildAt(0).setAlpha(on ? 0.6f : 1f);
			return cell;
		}
	}
}
