/*
 * Subclass of EditText that puts the cursor back at the end of the text whenever the selection
 * moves anywhere else, so edits happen at the tail.
 */
package com.veltaZo.ePNMobile.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText
{
    public CustomEditText(Context context)
    {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // keeps the cursor pinned to the end of the text
    @Override
    public void onSelectionChanged(int selStart, int selEnd)
    {
        CharSequence text = getText();
        if (text != null)
        {
            // A mismatch at either end is enough, so a range such as 2..5 in a five-character text
            // collapses to 5..5.
            if (selStart != text.length() || selEnd != text.length())
            {
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }
}
