/*
 * RadioGroup that styles its child buttons as one joined segmented control. After inflation, or
 * after a tint change, it gives the first, middle and last children, or a lone child, matching
 * checked and unchecked backgrounds tinted with mTintColor. It also gives each child a text color
 * list that uses the tint, the checked-text color, or gray while pressed. Children overlap by one
 * dp through a negative right margin, so the borders of neighbouring buttons merge. The
 * constructors resolve the tint and the one-dp pixel size before any styling runs.
 */
package com.veltaZo.ePNMobile.base.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.veltaZo.ePNMobile.R;

public class SegmentedGroup extends RadioGroup {

    /**
     * Text color of a checked button that is not pressed; only the two-argument setTintColor
     * changes it.
     */
    private int mCheckedTextColor = Color.WHITE;

    private Resources resources;

    private int mTintColor;
    /**
     * One dp in whole pixels, truncated by the int cast, so 1.5 on a 1.5x screen becomes 1; it is
     * used both as the stroke width and as the overlap margin.
     */
    private int oneDP;

    public SegmentedGroup(Context context) {
        super(context);

        this.resources = this.getResources();

        mTintColor = resources.getColor(R.color.radio_button_selected_color);
        oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.resources = this.getResources();

        mTintColor = resources.getColor(R.color.radio_button_selected_color);
        oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    /**
     * Restyles the children that exist now; buttons added later keep their old look until
     * updateBackground runs again.
     */
    public void setTintColor(int tintColor) {
        mTintColor = tintColor;
        updateBackground();
    }

    public void setTintColor(int tintColor, int checkedTextColor) {
        mTintColor = tintColor;
        mCheckedTextColor = checkedTextColor;
        updateBackground();
    }

    /**
     * One LayoutParams object is shared by the first and middle children and replaces any params
     * they had from the layout, such as weights, with wrap-content. With three children, child 0
     * gets the left drawables and the margin, child 1 gets the middle drawables and the margin,
     * and child 2 gets only the right drawables. With two children the loop is skipped, and with
     * none nothing changes.
     */
    private void updateBackground() {
        int count = super.getChildCount();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, -oneDP, 0);
        if (count > 1) { // more than one button
            // set the margins, except for the last button
            super.getChildAt(0).setLayoutParams(params);

            updateBackground(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);

            for (int i = 1; i < count - 1; i++) {
                updateBackground(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
                super.getChildAt(i).setLayoutParams(params);
            }

            updateBackground(getChildAt(count - 1), R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);

        } else if (count == 1) {

            updateBackground(getChildAt(0), R.drawable.radio_checked_default, R.drawable.radio_unchecked_default);
        }

    }

    /**
     * ColorStateList picks the first row that matches, so the pressed row wins and a pressed
     * button is gray whether or not it is checked. The drawables are mutated so that tinting one
     * button leaves the shared cached drawable of the others alone. The casts require each child
     * to be a Button and each drawable resource to be a GradientDrawable shape.
     */
    private void updateBackground(View view, int checked, int normal) {
        ColorStateList states = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked},
                new int[]{-android.R.attr.state_pressed, android.R.attr.state_checked}
        },
                new int[]{Color.GRAY, mTintColor, mCheckedTextColor}
        );

        ((Button) view).setTextColor(states);

        Drawable drawableChecked = resources.getDrawable(checked).mutate();
        Drawable drawableNormal = resources.getDrawable(normal).mutate();

        ((GradientDrawable) drawableChecked).setColor(mTintColor);

        ((GradientDrawable) drawableNormal).setStroke(oneDP, mTintColor);

        // The two state sets exclude each other, so a checked button shows the filled drawable and
        // any other button shows the outlined one.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{-android.R.attr.state_checked}, drawableNormal);
        sld.addState(new int[]{android.R.attr.state_checked}, drawableChecked);

        //noinspection deprecation
        view.setBackgroundDrawable(sld);
    }

}
