// Stand-in: com.baoyz.swipemenulistview.SwipeMenu of the swipe-menu list library (its artifact
// does not resolve from the registry); written from the app's calls only.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items a swiped row reveals, in the order they were added (index 0 first). */
public class SwipeMenu {
	private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}
