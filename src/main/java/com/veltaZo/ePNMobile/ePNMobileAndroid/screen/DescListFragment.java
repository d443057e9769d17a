/*
 * Shows a dialog listing saved descriptions taken from PayInfo.descriptionListAdapter. The user
 * can pick one, add a new one up to a limit of ten, or delete one through a long-press context
 * menu. Picks, adds and deletes are not carried out here but passed to the hosting activity
 * through OnDescListClickListener. The adapter, listener and list helper are static, so every
 * instance shares them and they outlive any one dialog.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.listeners.OnDescListClickListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.DescriptionListAdapter;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.DisplayUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.ListAdapterUtils;

public class DescListFragment extends AndroidDialogFragment implements
		View.OnClickListener, GestureDetector.OnGestureListener,
		AdapterView.OnItemClickListener {
	public static final String DESCLIST_FRAGMENT_TAG = "Desclist_Fragment_Tag";
	/**
	 * Used by onScroll and onSingleTapUp to handle scroll gestures and to map a touch to a list
	 * position.
	 */
	public static ListAdapterUtils laUtils;
	/**
	 * Refreshed from PayInfo by updateAdapter each time the view is created; the list view, the
	 * add limit, the context menu and taps all read it.
	 */
	public static DescriptionListAdapter descListAdapter;
	/**
	 * Static and set on attach, so the most recently attached activity receives every callback.
	 */
	public static OnDescListClickListener descListClickListener;
	private ListView desclist_listview;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			descListClickListener = (OnDescListClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDescListClickListener");
		}
	}

	@Override
	public void onDetach() {
		// Cleared only if it still points at this fragment's activity, so a listener set by
		// another instance attached later is not wiped.
		if (descListClickListener == getActivity()) {
			descListClickListener = null;
		}
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create a new Dialog instance and then change several settings.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before the list view is wired up so that setAdapter gets the current PayInfo
		// adapter.
		updateAdapter();
		View rootView = inflater.inflate(R.layout.description_list_fragment,
				container, false);
		ImageButton cancel_button = (ImageButton) rootView
				.findViewById(R.id.desclist_done_button);
		cancel_button.setOnClickListener(this);

		ImageButton addnew_button = (ImageButton) rootView
				.findViewById(R.id.desclist_addnew_button);
		addnew_button.setOnClickListener(this);

		desclist_listview = (ListView) rootView
				.findViewById(R.id.desclist_listview);
		desclist_listview.setAdapter(descListAdapter);
		desclist_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		desclist_listview.setOnItemClickListener(this);

		registerForContextMenu(desclist_listview);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// scale size on start up depending on what device it is running on
		DisplayUtils.scaleDisplaySizePhone(getActivity(), getDialog(), 1.0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.desclist_addnew_button:
			Log.i("DescListFragment", "Add New clicked");

			// Adding is allowed while fewer than ten descriptions exist: with 9 the host is asked
			// to add one, and with 10 a toast is shown instead.
			if (descListAdapter.getCount() < 10) {
				descListClickListener.addButtonClickDescList();
			} else {
				toastMsg("Description Limit Reached (10).",
						Toast.LENGTH_SHORT);
			}
			break;

		case R.id.desclist_done_button:
			Log.i("DescListFragment", "Cancel clicked");
			super.dismiss();
			break;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		MenuInflater menuInflator = getActivity().getMenuInflater();

		menuInflator.inflate(R.menu.description_menu, menu);

		int size = menu.size();
		for (int i = 0; i < size; i++) {
			// Every inflated item gets the same click handler, but only the delete item acts; the
			// row is taken from the item's own menu info.
			menu.getItem(i).setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
									.getMenuInfo();

							if (item.getItemId() == R.id.delete_description_item) {
								descListClickListener
										.deleteDescription(descListAdapter
												.getItem(info.position));
							}

							// Returning false leaves the click unconsumed, so normal menu handling
							// may still run after the delete request.
							return false;

						}

					});
		}
	}

	/**
	 * Uses the application context and centres the toast on screen.
	 */
	public void toastMsg(String msgText, int dur) {
		Toast toastMsg = Toast.makeText(
				getActivity().getApplicationContext(), msgText, dur);
		toastMsg.setGravity(Gravity.CENTER, 0, 0);
		toastMsg.show();
	}

	public static void updateAdapter() {
		descListAdapter = PayInfo.descriptionListAdapter;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scroll events are passed to laUtils; returning false leaves them unconsumed.
		laUtils.handleOnScroll(e1, e2);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	// select a description from list
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A position of -1 means the tap hit no row, so nothing is selected; otherwise the
		// description at that row is passed to the listener.
		if (laUtils.getPosition(e) != -1) {
			String selectedDesc = descListAdapter.getItem(laUtils
					.getPosition(e));
			descListClickListener.descriptionSelected(selectedDesc);
		}
		return false;
	}

	/**
	 * A plain list tap selects the same way as a gesture single tap, using the clicked row's
	 * position in the adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String selectedDesc = descListAdapter.getItem(position);
		descListClickListener.descriptionSelected(selectedDesc);
	}

}
