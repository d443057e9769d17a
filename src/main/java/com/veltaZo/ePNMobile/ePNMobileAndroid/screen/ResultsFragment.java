/*
 * Shows the outcome of the current Transaction on a landscape results screen and forwards the
 * done, back, cancel and Bluetooth print clicks to the host activity through OnResultsListener.
 * onCreateView binds the views and calls updateScreen, which branches on the transaction's
 * response character. An approval shows the transaction ID, may send a text receipt, and decides
 * whether a print button is offered or a receipt is printed at once. Printing runs in up to two
 * async steps: when no receipt data is held, a ReceiptTask fetches it and OnReceiptTaskFinished
 * resumes the print from bNeedsToPrint and bPendingMerchantReceipt; otherwise PrintReceiptTask
 * runs directly. One static progress dialog covers these tasks and is dismissed by pHandler,
 * onPrintReceiptConcluded or OnReceiptTaskFinished.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.asynctasks.ReceiptTask;
import com.veltaZo.ePNMobile.base.device.BBPOS;
import com.veltaZo.ePNMobile.base.device.BTDevice;
import com.veltaZo.ePNMobile.base.printers.Printer;
import com.veltaZo.ePNMobile.base.printers.PrinterBase;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.OpenCashDrawer;
import com.veltaZo.ePNMobile.base.util.PrintReceiptTask;
import com.veltaZo.ePNMobile.base.util.ProgressDialogFragment;
import com.veltaZo.ePNMobile.base.util.ReceiptTaskListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class ResultsFragment extends AndroidFragment implements View.OnClickListener, PrintReceiptTask.checkPrinterStatusListener, ReceiptTaskListener {
	
	public static final String RESULT_FRAGMENT_TAG = "Result_Fragment_Tag";
	
	// layout
	private TextView tvResults_xactid_label, tvResults_xactid, tvResults_message;
	private ImageButton btnResults_done, btnResults_cancel, btnResults_back, btnResults_print;
	/**
	 * Layout params of the done button, kept so adjustDoneButtonNoPrint can re-center that button
	 * whenever the print button is hidden.
	 */
	private RelativeLayout.LayoutParams btnResults_done_params;

	// cashier screen callback
	public OnResultsListener resultsListener;
	
	// data
	private Transaction myXact;
	private Resources res;
	private BigDecimal total;
	
	private BluetoothService myBTService;
	private Printer mPrinter;
	/**
	 * Wait before checkAutoCashDrawer opens the drawer: 5000 ms, or 5 seconds after the call.
	 */
	private final int delay = 5000; //milliseconds
	/**
	 * bExtraPrint marks a print started from the print button, so checkAutoCashDrawer skips the
	 * drawer for that reprint; bNeedsToPrint marks a print that is waiting for ReceiptTask to
	 * fetch receipt data.
	 */
	private boolean bExtraPrint, bNeedsToPrint;
	/**
	 * The argument doPrint was given, kept so a print resumed from OnReceiptTaskFinished prints
	 * the same copy, merchant or customer.
	 */
	private Boolean bPendingMerchantReceipt;
	
	/**
	 * Static, so one progress dialog reference is shared by every instance; getPrintingDialog
	 * reuses it while it is showing and showReceiptDialog replaces it.
	 */
	private static ProgressDialogFragment pDialog;
	/**
	 * Passed to the printer objects built in showDonePrint. Every message first dismisses the
	 * progress dialog, and only PRINTER_ERROR_MSG also shows an alert; other message codes just
	 * end the wait.
	 */
	private final Handler pHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(pDialog != null && pDialog.isVisible()) {
				pDialog.dismiss();
			}
			
			switch (msg.what) {

				// printing error
				case PrinterBase.PRINTER_ERROR_MSG:
					new AlertDialog.Builder(getActivity()).setTitle("Error")
							.setMessage("There was an error printing receipt. Please try again.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
														int which) {
											// do nothing -- let user press OK button
										}
									}
							).show();
					break;

				default:
					break;
			}
		}
	};
	
	/**
	 * Callbacks the host activity must implement; onAttach enforces this with a cast.
	 */
	public interface OnResultsListener {
		public void done();
		public void print();
		public void back();
		public void cancel();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A failed cast is rethrown with the activity's name, so a host that lacks
		// OnResultsListener fails as soon as the fragment attaches.
		try{
			resultsListener = (OnResultsListener) activity;
		}catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()+" ResultsFragment: must implement OnResultsListener");
		}
	}
	
	public ResultsFragment() {
		// The Bluetooth service is fetched once here; showDonePrint asks it for the connected
		// device.
		myBTService = BluetoothService.getInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locks the screen to landscape before the fragment's own creation runs.
		forceOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.results_fragment, container, false);
		// All display and printing read from this shared current transaction, so it must already
		// hold the response before the view is built.
		myXact = Transaction.getTransaction();

		tvResults_message = (TextView)v.findViewById(R.id.process_result);
		tvResults_xactid_label = (TextView)v.findViewById(R.id.process_xact_id_label);
		tvResults_xactid = (TextView)v.findViewById(R.id.process_xact_id);
		btnResults_back = (ImageButton)v.findViewById(R.id.process_btn_back);
		btnResults_done = (ImageButton)v.findViewById(R.id.process_btn_done);
		btnResults_cancel = (ImageButton)v.findViewById(R.id.process_btn_cancel);
		btnResults_print = (ImageButton)v.findViewById(R.id.process_btn_print);
		btnResults_done_params = (RelativeLayout.LayoutParams)btnResults_done.getLayoutParams(); 

		// Resources must be set before updateScreen, because updateScreen can show progress
		// dialogs whose strings come from res.
		res = getActivity().getResources();
		
		addClickListeners();
		updateScreen();
	   	return v;
	   }

	/**
	 * Maps ResponseChar to a state: "Y" is approved, "N" or "U" is declined, and any other value
	 * is an error. For example, "U" with Auth "12" shows "Declined (12)", hides the ID label and
	 * shows back and cancel; the error branch leaves the label's visibility unchanged.
	 */
	public void updateScreen() {
		// populate and display response information
		if (myXact.ResponseChar.equals("Y")) {
			tvResults_xactid.setText(myXact.XactID);
			tvResults_xactid_label.setVisibility(View.VISIBLE);
			tvResults_message.setText("Approved (" + myXact.Auth + ")");
			checkForTextReceipt();
			showDonePrint();
		} else if (myXact.ResponseChar.equals("N") || myXact.ResponseChar.equals("U")) {
			showBackCancel();
			tvResults_xactid_label.setVisibility(View.GONE);
			tvResults_message.setText("Declined (" + myXact.Auth + ")");
		} else {
			showBackCancel();
			tvResults_message.setText("Unavailable (Error)");
		}
	}

	private void checkForTextReceipt() {
		// A text receipt is sent only when the transaction asks for one and has a non-empty phone.
		// The "Sending Receipt..." dialog is dismissed in OnReceiptTaskFinished when no print is
		// pending.
		if (myXact.bTextReceipt && !StringUtils.isEmpty(myXact.getPhone())) {
			showReceiptDialog();
			ReceiptTask rt = new ReceiptTask(this);
			rt.setSendTextReceipt(true);
			rt.execute();
		}
	}

	public void showDonePrint() {
		btnResults_done.setVisibility(View.VISIBLE);

		// No "Printer" setting means no printer: the print button is hidden and done is centered.
		String printer = Globals.myMap.getValue("Printer");
		if(printer != null) {
			// A "BTWOOSIM" or "BTCMP10" printer is printed through the host's print(). The button appears only
			// if the connected Bluetooth device reports itself as a printer.
			if(printer.equalsIgnoreCase("BTWOOSIM") || printer.equalsIgnoreCase("BTCMP10")) {
				BTDevice btDevice = myBTService.getDevice();
				if(btDevice != null && btDevice.isPrinter() == true) {
					btnResults_print.setVisibility(View.VISIBLE);
				} else {
					btnResults_print.setVisibility(View.GONE);
					adjustDoneButtonNoPrint();
				}
			} else {
				// Non-Bluetooth printers: a Wisepad Plus swiper also acts as the printer through
				// BBPOS; any other swiper gets a printer from PrinterBase for the saved settings.
				String reader = Globals.getMyMap().getValue("Swiper");
				if(reader != null && reader.equalsIgnoreCase(getActivity().getString(R.string.wisepad_plus))) {
					mPrinter = new BBPOS(getActivity().getBaseContext(), pHandler);
				} else {
					mPrinter = PrinterBase.getPrinter(getActivity().getBaseContext(), pHandler);
				}

				if(mPrinter != null) {
					btnResults_print.setVisibility(View.VISIBLE);
					// The merchant copy takes priority: when both flags are set, only
					// doPrint(true) runs here, and the customer copy is left to the print button.
					if (Globals.doPrintMerchantReceipt()) {
						doPrint(true);
					} else if(myXact.bPrintReceipt) {
						doPrint(false);
					}
				} else {
					btnResults_print.setVisibility(View.GONE);
					adjustDoneButtonNoPrint();
				}
			}
		} else {
			btnResults_print.setVisibility(View.GONE);
			adjustDoneButtonNoPrint();
		}
	}
	
	/**
	 * Shows the printing dialog, then either stores the request and fetches the receipt data,
	 * after which OnReceiptTaskFinished prints, or prints at once when ReceiptData is already
	 * filled.
	 */
	public void doPrint(Boolean printMerchantReceipt) {
		getPrintingDialog();
		bNeedsToPrint = true;
		bPendingMerchantReceipt = printMerchantReceipt;
		if (StringUtils.isEmpty(myXact.ReceiptData)) {
			new ReceiptTask(this).execute();
		} else {
			// Cleared here so a ReceiptTask that finishes later, such as the text-receipt send,
			// only dismisses the dialog instead of printing a second copy.
			bNeedsToPrint = false;
			PrintReceiptTask mReceiptAsyncTask = new PrintReceiptTask(mPrinter);
			mReceiptAsyncTask.setListener(this);
			mReceiptAsyncTask.execute(printMerchantReceipt);
		}
	}

	@Override
	public void onPrintReceiptConcluded() {
		pDialog.dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	public void adjustDoneButtonNoPrint () {
		// Passing 0 clears ALIGN_PARENT_LEFT, so the CENTER_IN_PARENT rule and the reset margin
		// can place done in the middle.
		btnResults_done_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		btnResults_done_params.leftMargin = getResources().getDimensionPixelSize(R.dimen.result_done_button_margin_reset);
		btnResults_done_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		btnResults_done.setLayoutParams(btnResults_done_params);
	}

	public void showBackCancel() {
		btnResults_back.setVisibility(View.VISIBLE);
		btnResults_cancel.setVisibility(View.VISIBLE);
	}

	public void addClickListeners() {
		btnResults_back.setOnClickListener(this);
		btnResults_done.setOnClickListener(this);
		btnResults_cancel.setOnClickListener(this);
		btnResults_print.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.process_btn_back:
			resultsListener.back();
			break;
		case R.id.process_btn_done:
			resultsListener.done();
			break;
		case R.id.process_btn_cancel:
			resultsListener.cancel();
			break;
		// The two Bluetooth printer types print through the host; any other printer prints only
		// when a PrinterType is set, as an extra customer copy marked by bExtraPrint.
		case R.id.process_btn_print:
			if(Globals.myMap.getValue("Printer").contains("BTWOOSIM") || Globals.myMap.getValue("Printer").contains("BTCMP10")) {
				resultsListener.print();
			} else if (Globals.myMap.getValue("PrinterType") != null) {
				bExtraPrint = true;
				doPrint(false);
			}
			break;
		}
	}

	public void getPrintingDialog() {
		// A dialog that is still showing, including the "Sending Receipt..." one, is kept, so two
		// stacked dialogs are not opened; each dialog is shown under the activity's toString as
		// its tag.
		if (pDialog == null || !pDialog.dialog.isShowing()) {
			String pls_wait = res.getString(R.string.please_wait);
			String prnt_receipt = res.getString(R.string.printing_receipt);
			pDialog = ProgressDialogFragment.newInstance(pls_wait, prnt_receipt);
			pDialog.show(getActivity().getFragmentManager(),
					getActivity().toString());
		}
	}

	private void showReceiptDialog() {
		pDialog = ProgressDialogFragment.newInstance(res.getString(R.string.please_wait),
				"Sending Receipt...");
		pDialog.show(getActivity().getFragmentManager(), getActivity().toString());
	}
	
	/**
	 * Opens the drawer only when the open-cash-drawer setting equals the yes label, ignoring case,
	 * and the print did not come from the print button. The open runs on pHandler 5 seconds later.
	 * The flag is cleared on every call, so the next automatic print is not skipped.
	 */
	public void checkAutoCashDrawer(final Printer mPrinter) {
		String openCD = Globals.myMap.getValue(getString(R.string.open_cash_drawer));
		if(openCD != null && openCD.equalsIgnoreCase(getResources().getString(R.string.yes_button_label))) {
			if(!bExtraPrint) {
				Runnable r = new Runnable() {
					public void run() {
						new OpenCashDrawer().execute(mPrinter);
					}
				};
				pHandler.postDelayed(r, delay);
			} 
		}
		bExtraPrint = false;
	}

	@Override
	public void OnReceiptTaskFinished() {
		// Receipt data has now been fetched, so a pending print continues with doPrint's argument.
		if (bNeedsToPrint) {
			// Cleared before the task starts, so another ReceiptTask callback cannot start the
			// same print a second time.
			bNeedsToPrint = false;
			PrintReceiptTask mReceiptAsyncTask = new PrintReceiptTask(mPrinter);
			mReceiptAsyncTask.setListener(this);
			mReceiptAsyncTask.execute(bPendingMerchantReceipt);
		} else {
			// A finished task with no pending print, such as the text-receipt send, only ends the
			// wait.
			pDialog.dismiss();
		}
	}

}
