// Stand-in: com.baoyz.swipemenulistview.SwipeMenuItem of the swipe-menu list library (its artifact
// does not resolve from the registry); written from the app's calls only.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's swipe menu: a title on a background, width in pixels. */
public class SwipeMenuItem {
	private Drawable background;
	private int width;
	private String title;

	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	Drawable getBackground() {
		return background;
	}

	int getWidth() {
		return width;
	}

	String getTitle() {
		return title;
	}
}
