// Stands in for the SwipeMenuListView library (com.baoyz.swipemenulistview): a ListView that
// wraps each row of its adapter so that a left swipe reveals the row's menu (built by the menu
// creator for the row's view type) and a right swipe hides it. A tap on a menu button reports
// the row and the button's index, and closes the menu when the listener returns false. Plain
// taps on a row still reach the item click listener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private final int touchSlop;
	private float downX, downY;
	private Row touchedRow;
	private boolean swiping;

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
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Row row = convertView != null ? (Row) convertView : new Row(getItemViewType(position));
				row.setContent(position, adapter.getView(position, row.content, parent));
				return row;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			touchedRow = (Row) getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (!swiping && touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				// From here on the gesture is a swipe: the list forgets it, so no click or scroll.
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) touchedRow.slide(dx < 0 ? -touchedRow.menuView.getWidth() : 0);
				else touchedRow.slide(dx);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** A row: the adapter's view over the menu buttons, which show where the view slides away. */
	private class Row extends FrameLayout {

		final SwipeMenu menu;
		final LinearLayout menuView;
		View content;
		int position;

		Row(int viewType) {
			super(SwipeMenuListView.this.getContext());
			menu = new SwipeMenu(viewType);
			menuCreator.create(menu);
			menuView = new LinearLayout(getContext());
			for (int i = 0; i < menu.menuItems.size(); i++) {
				SwipeMenuItem item = menu.menuItems.get(i);
				ImageView button = new ImageView(getContext());
				button.setBackground(item.background);
				button.setImageResource(item.icon);
				button.setScaleType(ImageView.ScaleType.CENTER);
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!onMenuItemClickListener.onMenuItemClick(position, menu, index)) slide(0);
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
		}

		void setContent(int position, View view) {
			this.position = position;
			if (view != content) {
				removeView(content);
				addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				content = view;
			}
			slide(0);
		}

		void slide(float x) {
			content.setTranslationX(Math.max(-menuView.getWidth(), Math.min(0, x)));
			menuView.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
		}
	}
}
