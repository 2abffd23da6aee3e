/*
 * Base list adapter where every row allows swiping unless a subclass overrides the per-position
 * check.
 */
package eu.raldeza.raldeza.libs.SwipeMenuListView;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

	public boolean getSwipEnableByPosition(int position) {
		return true;
	}

}
