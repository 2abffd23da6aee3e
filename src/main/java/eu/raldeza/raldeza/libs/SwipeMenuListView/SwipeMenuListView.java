package eu.raldeza.raldeza.libs.SwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows can be swiped left to show a menu behind them. Each row is the adapter's
 * view with the menu to its right; the SwipeMenuCreator builds that menu whenever a row is built, so
 * the creator may be set before or after the adapter. A tap on a menu item calls the
 * OnMenuItemClickListener with the row's position; unless it returns true the row closes again.
 * Without a creator, or with an empty menu, rows behave as in a plain ListView.
 */
public class SwipeMenuListView extends ListView {

	/** Told which item of which row's menu was tapped. Return true to keep the menu open. */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	// State of the current gesture.
	private static final int GESTURE_UNDECIDED = 0;
	private static final int GESTURE_SWIPE = 1;
	private static final int GESTURE_OTHER = 2;
	// The gesture only closed an open menu and is swallowed.
	private static final int GESTURE_CLOSE = 3;

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	// The caller's adapter, inside the MenuAdapter given to the ListView.
	private ListAdapter swipeAdapter;

	private int touchSlop;
	private float downX, downY;
	private int gesture = GESTURE_OTHER;
	private int startScroll;
	private SwipeRow touchedRow;
	private SwipeRow openRow;

	public SwipeMenuListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
		// Rows already built get their menus from the new creator.
		invalidateViews();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		openRow = null;
		touchedRow = null;
		gesture = GESTURE_OTHER;
		swipeAdapter = adapter;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				touchedRow = rowAt(downX, downY);
				gesture = GESTURE_UNDECIDED;
				// A touch anywhere but on the open row's menu closes that menu and does nothing else.
				if (openRow != null && (touchedRow != openRow || !onMenu(openRow, downX))) {
					closeRow(openRow);
					gesture = GESTURE_CLOSE;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (decideSwipe(ev)) {
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (gesture == GESTURE_CLOSE) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				gesture = GESTURE_OTHER;
			}
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (gesture != GESTURE_SWIPE && decideSwipe(ev)) {
					// The list saw the start of this gesture: cancel its press and long press.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (gesture == GESTURE_SWIPE) {
					int scroll = startScroll - Math.round(ev.getX() - downX);
					touchedRow.scrollTo(Math.max(0, Math.min(scroll, touchedRow.menuWidth)), 0);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (gesture == GESTURE_SWIPE) {
					gesture = GESTURE_OTHER;
					// The row snaps open when more than half of its menu shows.
					if (action == MotionEvent.ACTION_UP && touchedRow.getScrollX() > touchedRow.menuWidth / 2) {
						openRow(touchedRow);
					} else {
						closeRow(touchedRow);
					}
					return true;
				}
				gesture = GESTURE_OTHER;
				break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Decides, once the finger has moved past the touch slop, whether this gesture swipes the touched
	 * row. A sideways move swipes a row that has a menu: to the left to open it, to the right to close
	 * it. Returns true when the gesture is a swipe.
	 */
	private boolean decideSwipe(MotionEvent ev) {
		if (gesture != GESTURE_UNDECIDED) {
			return gesture == GESTURE_SWIPE;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			boolean canMove = touchedRow != null && touchedRow.menuWidth > 0 && swipeEnabled(touchedRow.position)
					&& (dx < 0 || touchedRow.getScrollX() > 0);
			gesture = canMove ? GESTURE_SWIPE : GESTURE_OTHER;
		} else if (Math.abs(dy) > touchSlop) {
			gesture = GESTURE_OTHER;
		}
		if (gesture == GESTURE_SWIPE) {
			startScroll = touchedRow.getScrollX();
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return gesture == GESTURE_SWIPE;
	}

	private boolean swipeEnabled(int position) {
		return !(swipeAdapter instanceof BaseSwipListAdapter) || ((BaseSwipListAdapter) swipeAdapter).getSwipEnableByPosition(position);
	}

	private SwipeRow rowAt(float x, float y) {
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION) {
			return null;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof SwipeRow ? (SwipeRow) child : null;
	}

	// Whether x (in list coordinates) falls on the visible part of the row's menu.
	private boolean onMenu(SwipeRow row, float x) {
		return x - row.getLeft() >= row.getWidth() - row.getScrollX();
	}

	private void openRow(SwipeRow row) {
		if (openRow != null && openRow != row) {
			openRow.scrollTo(0, 0);
		}
		row.scrollTo(row.menuWidth, 0);
		openRow = row;
	}

	private void closeRow(SwipeRow row) {
		row.scrollTo(0, 0);
		if (openRow == row) {
			openRow = null;
		}
	}

	private void menuItemClicked(SwipeRow row, int index) {
		boolean keepOpen = onMenuItemClickListener != null
				&& onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
		if (!keepOpen) {
			closeRow(row);
		}
	}

	/** Wraps the caller's adapter so that every row comes with its menu. */
	private class MenuAdapter implements WrapperListAdapter {

		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow row;
			if (convertView instanceof SwipeRow) {
				row = (SwipeRow) convertView;
				// A recycled row may have been open for another position.
				closeRow(row);
			} else {
				row = new SwipeRow(getContext());
			}
			row.setContent(adapter.getView(position, row.content, parent));
			SwipeMenu menu = new SwipeMenu();
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			row.setMenu(position, menu);
			return row;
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

	/**
	 * One row: the adapter's view filling the row's width, and the menu laid out just right of it.
	 * Scrolling the row to the left by up to the menu's width brings the menu into view.
	 */
	private class SwipeRow extends ViewGroup {

		private View content;
		private final LinearLayout menuView;
		private SwipeMenu menu;
		private int position;
		private int menuWidth;

		SwipeRow(Context context) {
			super(context);
			menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			addView(menuView);
		}

		void setContent(View view) {
			if (view == content) {
				return;
			}
			if (content != null) {
				removeView(content);
			}
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
			content = view;
			addView(view, 0);
		}

		void setMenu(int position, SwipeMenu menu) {
			this.position = position;
			this.menu = menu;
			menuView.removeAllViews();
			menuWidth = 0;
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView button = new TextView(getContext());
				button.setGravity(Gravity.CENTER);
				button.setBackground(item.getBackground());
				button.setText(item.getTitle());
				button.setTextColor(item.getTitleColor());
				if (item.getTitleSize() > 0) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				}
				final int index = i;
				button.setOnClickListener(v -> menuItemClicked(this, index));
				menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
				menuWidth += item.getWidth();
			}
		}

		@Override
		protected LayoutParams generateDefaultLayoutParams() {
			return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = 0;
			if (content != null) {
				LayoutParams lp = content.getLayoutParams();
				content.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
						getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
				height = content.getMeasuredHeight();
				if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
					width = content.getMeasuredWidth();
				}
			}
			menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			int height = b - t;
			if (content != null) {
				content.layout(0, 0, content.getMeasuredWidth(), height);
			}
			menuView.layout(width, 0, width + menuWidth, height);
		}
	}
}
