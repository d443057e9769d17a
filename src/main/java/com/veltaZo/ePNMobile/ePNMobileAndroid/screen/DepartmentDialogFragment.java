/*
 * Shows a titleless, transparent dialog listing department names passed in through the fragment's
 * arguments, and reports the tapped name to the hosting activity before closing. The host must
 * implement OnDepartmentSelectedListener; the reference is dropped on detach.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veltaZo.ePNMobile.base.listeners.OnDepartmentSelectedListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.util.ArrayList;

public class DepartmentDialogFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {

	public static String DEPARTMENT_DIALOG_FRAGMENT = "Depart_Dialog_Fragment";
	private ListView listView;
	private ArrayList<String> myDepartments;
	private ArrayAdapter<String> adapter;
	private OnDepartmentSelectedListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create a new Dialog instance and then change several settings.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// No title bar and a transparent window background, so only the inflated layout is drawn;
		// a touch outside the dialog cancels it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.department_dialog_fragment,
				container, false);

		listView = (ListView) rootView
				.findViewById(R.id.inv_manage_department_listview);

		// The list loaded here backs both the adapter and onItemClick, so positions from the list
		// view index straight into it.
		myDepartments = getDepartmentsFromBundle();
		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, myDepartments);

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnDepartmentSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " OnDepartmentSelectedListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The listener is called before dismiss, so the selection is delivered even though the
		// dialog closes right after.
		mListener.onDepartmentSelected(myDepartments.get(position).toString());
		super.dismiss();
	}

	/**
	 * Reads the "department_list" string list from the arguments, which must have been set because
	 * they are used without a null check; a missing list gives an empty one, so the dialog shows
	 * no rows.
	 */
	private ArrayList<String> getDepartmentsFromBundle() {
		Bundle args = this.getArguments();
		ArrayList<String> departments = args.getStringArrayList("department_list");
		if (departments != null) {
			return departments;
		} else {
			return new ArrayList<String>();
		}
	}

}
