/*
 * Shows a dialog with no title and a transparent background that lists category names taken from
 * the fragment arguments under "category_list". When a name is tapped, it reports that name to the
 * host activity and closes. onAttach stores the host as the CategorySelectedListener, onCreateView
 * builds the list from the arguments, and onItemClick uses both, so a tapped position indexes the
 * same list the adapter shows.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veltaZo.ePNMobile.base.listeners.CategorySelectedListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

public class CategoryDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	public static String CATEGORY_DIALOG_FRAGMENT = "Category_Dialog_fragment";
	private ArrayAdapter<String> adapter;
	private ArrayList<String> myCategories;
	private final double HEIGHT_RATIO = .5;
	private final double WIDTH_RATIO = .8;
	private ListView listView;
	private CategorySelectedListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A ColorDrawable with alpha zero makes the window background fully transparent, so only
		// the inflated layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.category_dialog_fragment,
				container, false);
		listView = (ListView) mainView
				.findViewById(R.id.inv_manage_category_listview);

		// This must run before the adapter is built, because the adapter is backed by this same
		// list, and onItemClick reads positions from it.
		myCategories = getCategoriesFromBundle();

		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, myCategories);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(this);

		return mainView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Keep the host as listener so we can send events to it
			mListener = (CategorySelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the host's name so that a host lacking the interface fails when the
			// dialog attaches, rather than at the first click.
			throw new ClassCastException(activity.toString()
					+ " must implement CategorySelectedListener");
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active listener reference
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position comes from the adapter backed by myCategories, so it is always a valid
		// index into it; the listener is the host stored in onAttach.
		mListener.onCategorySelected(myCategories.get(position));
		super.dismiss();
	}

	private ArrayList<String> getCategoriesFromBundle() {
		// Arguments must be set before the dialog is shown. A missing key gives an empty list, so
		// the dialog shows no rows instead of failing.
		Bundle args = getArguments();
		ArrayList<String> categories = args
				.getStringArrayList("category_list");
		if (categories != null) {
			return categories;
		} else {
			return new ArrayList<String>();
		}
	}

}
