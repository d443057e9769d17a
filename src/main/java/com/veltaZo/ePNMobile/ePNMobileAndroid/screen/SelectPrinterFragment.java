/*
 * Lets the user pick an Epson printer found by Bluetooth or Wi-Fi discovery. When the activity is
 * created, the fragment reads the "PrinterType" argument, records the printer type in
 * Globals.myMap, shows a progress dialog and starts an EpsonPrinterDiscovery task that reports
 * back through mHandler. The handler dismisses the dialog and then either refills the printerList
 * shown by the adapter or shows an error dialog. Tapping a listed printer stores its name and
 * address in Globals.myMap and, after the user confirms, calls the host activity's
 * OnSelectPrinterListener; the back button calls its cancel method instead.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.printers.Epson;
import com.veltaZo.ePNMobile.base.printers.EpsonPrinterDiscovery;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.PrinterListItem;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.utils.PrinterListAdapter;

import java.util.ArrayList;

public class SelectPrinterFragment extends AndroidFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String SELECT_PRINTER_FRAGMENT_TAG = "Select_Printer_Fragment_Tag";

	private ImageButton backBtn, refreshBtn;
	private ListView printer_listview;
	private ArrayList<PrinterListItem> printerList;
	private ProgressDialog dialog;
	/**
	 * Built in onCreateView and passed to every discovery task, so discovery results arrive here
	 * as PRINTER_DISCOVERY_DONE or PRINTER_DISCOVERY_FAILED messages.
	 */
	Handler mHandler;
	private PrinterListAdapter printerListAdapter;

	/**
	 * Set in onAttach to the host activity, which must implement this interface.
	 */
	public OnSelectPrinterListener selectPrinterListener;
	public interface OnSelectPrinterListener {
		public void printerSelected();
		public void printerSelectCancelled();
	};

	BluetoothService btService = BluetoothService.getInstance();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast makes implementing OnSelectPrinterListener a requirement for any hosting
			// activity; on failure it rethrows with the activity's name in the message.
			selectPrinterListener = (OnSelectPrinterListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSelectPrinterListener");

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_printer_fragment, container, false);


		// This one list instance is later handed to the adapter. updatePrinterList clears and
		// refills it rather than replacing it, so the adapter keeps showing the current data.
		printerList = new ArrayList<PrinterListItem>();

		setUpHandler();

		backBtn = (ImageButton)view.findViewById(R.id.select_printer_back_btn);
		backBtn.setOnClickListener(this);
		refreshBtn = (ImageButton)view.findViewById(R.id.select_printer_refresh_btn);
		refreshBtn.setOnClickListener(this);
		printer_listview = (ListView)view.findViewById(R.id.select_printer_listview);
		printer_listview.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// Runs after onCreateView, so printerList and printer_listview already exist here.
		printerListAdapter = new PrinterListAdapter(getActivity(), printerList);
		printer_listview.setAdapter(printerListAdapter);

		// The fragment must be given an arguments bundle. A missing "PrinterType" key reads as 0
		// and so takes the Wi-Fi branch unless Epson.BLUETOOTH_TYPE is 0.
		dialog = ProgressDialog.show(getActivity(), "", getString(R.string.searching_for_printers));
		// 102 = Bluetooth printer, anything else = Wifi/TCP printer
		if(this.getArguments().getInt("PrinterType") == Epson.BLUETOOTH_TYPE){

			// The type string is stored before the search starts, under the key shared with the
			// rest of the app.
			Globals.myMap.addMapItem(this.getString(R.string.printer_type_global_param), this.getString(R.string.epson_bt_param));
			this.searchForBluetoothPrinters();

		}else{

			Globals.myMap.addMapItem(this.getString(R.string.printer_type_global_param), this.getString(R.string.epson_tcp_param));
			this.searchForWifiPrinters();

		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onPause() {
		super.onPause();
	
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Each call builds a new task; results come back only through mHandler.
	 */
	private void searchForWifiPrinters(){
		EpsonPrinterDiscovery printerDiscoveryTask = new EpsonPrinterDiscovery(getActivity(), mHandler);
		printerDiscoveryTask.setPrinterType(Epson.WIFI_TYPE);
		printerDiscoveryTask.execute();
	}

	/**
	 * Any fragment already shown under the alert tag is removed in the same transaction, so at
	 * most one alert fragment with that tag is added; show() commits the transaction.
	 */
	@Override
	public AlertDialogFragment getAlertDialogFragment() {

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		if (prev != null) {

			ft.remove(prev);

		}

		AlertDialogFragment alertFragment = new AlertDialogFragment();

		alertFragment.show(ft, AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);

		return alertFragment;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.select_printer_back_btn:

			selectPrinterListener.printerSelectCancelled();

			break;
		case R.id.select_printer_refresh_btn:

			// Reuses the dialog from onActivityCreated, which the handler dismissed after the
			// previous search.
			if (dialog != null) {
				
				dialog.show();
				
			}else{
				
				dialog = ProgressDialog.show(getActivity(), "", getString(R.string.searching_for_printers));
				
			}

			// Clearing and notifying empties the visible list at once; new entries appear only
			// when the handler receives the discovery result.
			printerList.clear();
			if(this.getArguments().getInt("PrinterType") == Epson.BLUETOOTH_TYPE){

				Globals.myMap.addMapItem(this.getString(R.string.printer_type_global_param), this.getString(R.string.epson_bt_param));
				this.searchForBluetoothPrinters();
				printerListAdapter.notifyDataSetChanged();

			}else{

				Globals.myMap.addMapItem(this.getString(R.string.printer_type_global_param), this.getString(R.string.epson_tcp_param));
				this.searchForWifiPrinters();

			}
			printerListAdapter.notifyDataSetChanged();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes printerList directly because the adapter is backed by this same
		// list.
		PrinterListItem item = printerList.get(position);

		// Only the address is checked; the name is stored as it is.
		if ((item.getPrinterAddress() != null)) {

			Globals.myMap.addMapItem(this.getString(R.string.printer_global_param), item.getPrinterName());
			Globals.myMap.addMapItem(this.getString(R.string.printer_ip_gobal_param), item.getPrinterAddress());

			// The listener's printerSelected is called only when the user presses OK in this
			// dialog.
			showPrinterSavedDialog();

		}else{

			showErrorDialog();

		}

	}

	private void searchForBluetoothPrinters(){

		EpsonPrinterDiscovery printerDiscoveryTask = new EpsonPrinterDiscovery(getActivity(), mHandler);
		printerDiscoveryTask.setPrinterType(Epson.BLUETOOTH_TYPE);
		printerDiscoveryTask.execute();

	}

	/**
	 * The OK button does nothing more, so the user stays on the list and can pick again.
	 */
	private void showErrorDialog(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage("There was an issue saving your printer. Please try again.").setTitle("Error")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { }
		});

		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	private void showPrinterSavedDialog(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage("Your printer selection has been saved!").setTitle("Printer Saved")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				selectPrinterListener.printerSelected();

			}
		});

		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * Shown only when the done message carries a null obj; a non-null empty list just shows an
	 * empty list instead.
	 */
	private void showNoPrintersFoundDialog(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage("No printers found. Please try again.").setTitle("Error")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { }
		});

		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	private void showDiscoveryFailedDialog(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage("No printers found. Please make sure your Bluetooth or Wifi is enabled.").setTitle("Error")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { }
		});

		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * obj must be an ArrayList of PrinterListItem. Its elements are copied into the existing list,
	 * and the adapter is then notified.
	 */
	private void updatePrinterList(Object obj){

		printerList.clear();

		for (PrinterListItem printer : (ArrayList<PrinterListItem>) obj) {
			printerList.add(printer);
		}
		printerListAdapter.notifyDataSetChanged();
	}

	private void setUpHandler(){

		mHandler = new Handler(){

			public void handleMessage(Message msg){

				// Both cases dismiss the progress dialog first, so a new search by refresh can
				// show it again.
				switch(msg.what){

				// discovery finished
				case EpsonPrinterDiscovery.PRINTER_DISCOVERY_DONE:

					dialog.dismiss();

					// A null result means nothing was found. For example, a list of two printers
					// replaces the displayed entries with those two.
					if(msg.obj != null){

						updatePrinterList(msg.obj);

					}else{

						showNoPrintersFoundDialog();

					}

					break;

				// discovery failed
				case EpsonPrinterDiscovery.PRINTER_DISCOVERY_FAILED:

					dialog.dismiss();
					showDiscoveryFailedDialog();

					break;

				}
			}
		};
	}
}
