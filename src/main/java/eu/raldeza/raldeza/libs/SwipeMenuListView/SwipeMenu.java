package eu.raldeza.raldeza.libs.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu behind one row of a SwipeMenuListView. The list builds one per row and hands it to its
 * SwipeMenuCreator, which adds the items.
 */
public class SwipeMenu {

	private final List<SwipeMenuItem> items = new ArrayList<>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return items;
	}

}
