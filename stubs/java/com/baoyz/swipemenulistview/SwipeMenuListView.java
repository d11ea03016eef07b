/* Stand-in for baoyz's SwipeMenuListView: a ListView whose rows each carry a menu made by the SwipeMenuCreator. A
 * horizontal swipe to the left on a row slides its content aside and shows the menu (no drag animation); a swipe to
 * the right, or a tap anywhere outside the open menu, closes it. A tap on a menu button calls the
 * OnMenuItemClickListener with (row position, that row's SwipeMenu, button index); returning false closes the menu. */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * Opening and closing happen at once, by shifting the row content by the menu's measured width,
 * where the library slides the menu open and shut with an animation; a button listener that
 * returns false also closes the menu at once.
 */
public class SwipeMenuListView extends ListView {
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private boolean swiping;
	private boolean swallowing;
	private MenuRow openRow;

	public SwipeMenuListView(Context context) {
		super(context);
		init(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		menuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		closeMenu();
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				downPosition = pointToPosition((int) downX, (int) downY);
				swiping = false;
				swallowing = false;
				if (openRow != null && !inOpenMenu((int) downX, (int) downY)) {
					closeMenu();
					swallowing = true;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!swiping && startsSwipe(ev)) {
					swiping = true;
					requestParentKeep();
					return true;
				}
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (swallowing) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				swallowing = false;
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && !swiping && startsSwipe(ev)) {
			swiping = true;
			requestParentKeep();
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (swiping) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				swiping = false;
				if (action == MotionEvent.ACTION_UP) {
					// Any leftward release past the touch slop opens the menu here, while the
					// library opens it only after a fling or a drag of more than half the menu's
					// width and otherwise slides it shut.
					if (ev.getX() < downX) {
						openMenu(downPosition);
					} else {
						closeMenu();
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean startsSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		return menuCreator != null && downPosition != INVALID_POSITION && dx > touchSlop && dx > dy * 2;
	}

	private void requestParentKeep() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private boolean inOpenMenu(int x, int y) {
		if (openRow.menuView.getVisibility() != VISIBLE) {
			return false;
		}
		Rect r = new Rect();
		openRow.menuView.getHitRect(r);
		r.offset(openRow.getLeft(), openRow.getTop());
		return r.contains(x, y);
	}

	private void openMenu(int position) {
		View child = getChildAt(position - getFirstVisiblePosition());
		if (!(child instanceof MenuRow)) {
			return;
		}
		MenuRow row = (MenuRow) child;
		if (row != openRow) {
			closeMenu();
		}
		if (row.open()) {
			openRow = row;
		}
	}

	private void closeMenu() {
		if (openRow != null) {
			openRow.close();
			openRow = null;
		}
	}

	private void menuItemClicked(MenuRow row, int index) {
		if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(row.position, row.menu, index)) {
			if (row == openRow) {
				closeMenu();
			} else {
				row.close();
			}
		}
	}

	private class MenuRow extends FrameLayout {
		final LinearLayout menuView;
		View content;
		SwipeMenu menu;
		int position;

		MenuRow(Context context) {
			super(context);
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			menuView.setVisibility(GONE);
			addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
		}

		void setContent(View view) {
			if (view == content) {
				return;
			}
			if (content != null) {
				removeView(content);
			}
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
			addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, height));
			content = view;
		}

		void setMenu(SwipeMenu swipeMenu) {
			menu = swipeMenu;
			menuView.removeAllViews();
			for (int i = 0; i < swipeMenu.items.size(); i++) {
				SwipeMenuItem item = swipeMenu.items.get(i);
				TextView button = new TextView(getContext());
				button.setGravity(Gravity.CENTER);
				if (item.title != null) {
					button.setText(item.title);
				}
				button.setTextColor(item.titleColor);
				if (item.titleSize > 0) {
					button.setTextSize(item.titleSize);
				}
				if (item.background != null) {
					button.setBackground(item.background);
				}
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						menuItemClicked(MenuRow.this, index);
					}
				});
				int width = item.width > 0 ? item.width : LinearLayout.LayoutParams.WRAP_CONTENT;
				menuView.addView(button, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}

		boolean open() {
			if (menu == null || menu.items.isEmpty() || content == null) {
				return false;
			}
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			menuView.setVisibility(VISIBLE);
			content.setTranslationX(-menuView.getMeasuredWidth());
			return true;
		}

		void close() {
			menuView.setVisibility(GONE);
			if (content != null) {
				content.setTranslationX(0);
			}
		}
	}

	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View content = adapter.getView(position, row == null ? null : row.content, parent);
			if (row == null) {
				row = new MenuRow(getContext());
			}
			row.setContent(content);
			if (row.menu == null && menuCreator != null) {
				SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
				menuCreator.create(menu);
				row.setMenu(menu);
			}
			if (row == openRow) {
				openRow = null;
			}
			row.close();
			row.position = position;
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
