package com.veltaZo.ePNMobile.ePNMobileAndroid.utils;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * Swipe-to-delete on list rows: a left fling over a row shows that row's delete button, a right
 * fling or a vertical scroll hides it again. Only one row shows its button at a time.
 * Positions are adapter positions: header views added to the list are not counted.
 */
public class ListAdapterUtils {

    /**
     * vID[0] = the row's delete button, vID[1] = the row's content holder.
     */
    private int[] vID;
    private String sTag;
    private SwipeMenuListView mListView;
    private int iFlungPosition = -1;
    private boolean bFlungLeft;
    /**
     * Row whose delete button is showing, -1 for none.
     */
    private int iDeletePosition = -1;

    public ListAdapterUtils(int[] vID, String sTag, SwipeMenuListView listView) {
        this.vID = vID;
        this.sTag = sTag;
        this.mListView = listView;
    }

    /**
     * Remembers the row where the fling started (e1) and its direction (towards e2), and returns
     * that row's position, negative when it started outside the rows.
     */
    public int getOffsetPosition(ListView listView, MotionEvent e1, MotionEvent e2) {
        iFlungPosition = getAdapterPosition(listView, e1);
        bFlungLeft = e2.getX() < e1.getX();
        return iFlungPosition;
    }

    public int getFlungPosition() {
        return iFlungPosition;
    }

    public void handleFling() {
        Log.i(sTag, "handleFling: position " + iFlungPosition + (bFlungLeft ? " left" : " right"));
        if (iDeletePosition != -1) {
            hideDeleteButton(iDeletePosition, null);
        }
        if (bFlungLeft) {
            setDeleteButtonVisible(getRow(iFlungPosition), true);
            iDeletePosition = iFlungPosition;
        }
    }

    public void handleOnScroll(MotionEvent e1, MotionEvent e2) {
        if (iDeletePosition != -1 && Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {
            hideDeleteButton(iDeletePosition, null);
        }
    }

    /**
     * row is the row's view when the caller has it; null looks it up in the list.
     */
    public void hideDeleteButton(int position, View row) {
        if (row == null) {
            row = getRow(position);
        }
        setDeleteButtonVisible(row, false);
        iDeletePosition = -1;
    }

    /**
     * Position of the row under a tap, -1 when the tap is not on a row.
     */
    public int getPosition(MotionEvent e) {
        return getAdapterPosition(mListView, e);
    }

    private static int getAdapterPosition(ListView listView, MotionEvent e) {
        int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
        if (position == ListView.INVALID_POSITION) {
            return -1;
        }
        return position - listView.getHeaderViewsCount();
    }

    /**
     * The row's view, or null when the row is scrolled out of sight (it has none then).
     */
    private View getRow(int position) {
        return mListView.getChildAt(position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
    }

    private void setDeleteButtonVisible(View row, boolean visible) {
        if (row == null) {
            return;
        }
        row.findViewById(vID[0]).setVisibility(visible ? View.VISIBLE : View.GONE);
        row.findViewById(vID[1]).setSelected(visible);
    }
}
