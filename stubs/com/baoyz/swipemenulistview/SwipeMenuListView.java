// Stand-in: com.baoyz.swipemenulistview.SwipeMenuListView of the swipe-menu list library (its
// artifact does not resolve from the registry); written from the app's calls only. A ListView
// whose rows show the menu made by the SwipeMenuCreator when swiped to the left, and hide it when
// swiped to the right. A tap on a menu item reaches OnMenuItemClickListener with the row's
// position in the adapter given to setAdapter (header rows not counted); a false answer closes
// the menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private int touchSlop;
	private float downX;
	private float downY;
	private int downPosition;
	private boolean bSwiping;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			bSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isHorizontalSwipe(ev)) {
				bSwiping = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			bSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!bSwiping && isHorizontalSwipe(ev)) {
				bSwiping = true;
				// the list stops its own press or scroll for this gesture
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (bSwiping) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (bSwiping) {
				bSwiping = false;
				View row = getChildAt(downPosition - getFirstVisiblePosition());
				if (row instanceof MenuRow) {
					((MenuRow) row).showMenu(ev.getX() < downX);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isHorizontalSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		return downPosition != INVALID_POSITION && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}

	/** A row: the adapter's view, then the menu buttons, hidden until the row is swiped. */
	private class MenuRow extends LinearLayout {
		private int iPosition;
		private SwipeMenu menu;
		private LinearLayout menuView;

		MenuRow(View content) {
			super(SwipeMenuListView.this.getContext());
			setOrientation(HORIZONTAL);
			addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			menuView = new LinearLayout(getContext());
			menuView.setOrientation(HORIZONTAL);
			menuView.setVisibility(GONE);
			addView(menuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		void setContent(View content) {
			if (getChildAt(0) != content) {
				removeViewAt(0);
				addView(content, 0, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			}
		}

		void setMenu(SwipeMenu menu) {
			this.menu = menu;
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView button = new TextView(getContext());
				button.setText(item.getTitle());
				button.setTextColor(Color.WHITE);
				button.setGravity(Gravity.CENTER);
				button.setBackground(item.getBackground());
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onMenuItemClickListener == null
								|| !onMenuItemClickListener.onMenuItemClick(iPosition, MenuRow.this.menu, index)) {
							showMenu(false);
						}
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			}
		}

		/**
		 * In this stub the menu appears or vanishes at once when the finger lifts, unlike the
		 * library, whose rows slide the content aside with the finger and animate the menu open or
		 * closed.
		 */
		void showMenu(boolean bShow) {
			menuView.setVisibility(bShow ? VISIBLE : GONE);
		}
	}

	/** Puts each of the wrapped adapter's views into a MenuRow. */
	private class MenuAdapter implements WrapperListAdapter {
		private ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = (MenuRow) convertView;
			View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
			if (row == null) {
				row = new MenuRow(content);
			} else {
				row.setContent(content);
			}
			// the creator may be set after the adapter
			if (row.menu == null && menuCreator != null) {
				SwipeMenu menu = new SwipeMenu();
				menuCreator.create(menu);
				row.setMenu(menu);
			}
			row.iPosition = position;
			row.showMenu(false);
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
