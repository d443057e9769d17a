// Stand-in: com.baoyz.swipemenulistview.SwipeMenuCreator of the swipe-menu list library (its
// artifact does not resolve from the registry); written from the app's calls only.
package com.baoyz.swipemenulistview;

/** Fills the menu of each row of a SwipeMenuListView. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
