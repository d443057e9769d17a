package com.veltaZo.ePNMobile.base.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FieldValuePair {
	/**
	 * Create a Field/Value pair (example: Field is "Name" and Value is "Sample", second field is Editable)
	 * @param context Context to bind to the view
	 * @param field String literal that displays on the left hand side
	 * @param value String literal that displays on the right hand side, or inside an editable text box
	 * @param editable flag to enable the Value side to be editable
	 * @return is a custom layout that contains the Field/Value pair
	 */
	public static LinearLayout createPair(Context context, String field, String value, boolean editable) {
		LinearLayout ll_item_row = new LinearLayout(context);
		ll_item_row.setOrientation(LinearLayout.HORIZONTAL);
		ll_item_row.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_item_row.setBackgroundColor(255);

		TextView txtView_Name = new TextView(context);
		txtView_Name.setText(field);
		txtView_Name.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_item_row.addView(txtView_Name);

		if (editable) {
			EditText editTxt_Value = new EditText(context);
			editTxt_Value.setText(value);
			editTxt_Value.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ll_item_row.addView(editTxt_Value);
		} 
		else {
			TextView txtView_Value = new TextView(context);
			txtView_Value.setText(value);
			txtView_Value.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ll_item_row.addView(txtView_Value);
		}

		return ll_item_row;
	}
}
