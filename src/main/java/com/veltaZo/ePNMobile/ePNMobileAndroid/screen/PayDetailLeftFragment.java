/*
 * Runs the left pane of the payment-detail screen, where the user picks credit, check or cash,
 * enters details on an in-app keypad or by card swipe, and presses next to validate and hand off
 * to the host activity. Field text flows into the shared myTransaction through updateTransact, and
 * back onto the screen through updateScreen. validateXact decides whether next may proceed. The
 * static bPayTypeSelected flag and myTransaction.isSwiped decide in onResume whether the swiped
 * layout, the chosen pay-type pane or a full reset is shown. The host activity must implement
 * OnPayDetailLeftFragmentClickListener and receives the navigation, banner and cancel callbacks,
 * while a background printer check decides whether the print button appears.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.CastlesMP200;
import com.veltaZo.ePNMobile.base.listeners.OnKeypadListener;
import com.veltaZo.ePNMobile.base.listeners.OnPayDetailLeftFragmentClickListener;
import com.veltaZo.ePNMobile.base.printers.PrinterBase;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.CheckPrinterStatusTask;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.NumberUtils;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.TransactionType;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

/**
 * One instance serves as click, keypad, touch, printer-status and focus listener at once, and each
 * handler dispatches on the id of the view that fired it.
 */
public class PayDetailLeftFragment extends AndroidFragment 
implements View.OnClickListener, OnKeypadListener, View.OnTouchListener,
		CheckPrinterStatusTask.checkPrinterStatusListener, View.OnFocusChangeListener {

	/**
	 * Static, so it is shared by every instance and outlives a recreated fragment; expand and
	 * onSwipeReceived set it true, reset sets it false, and onResume reads it to choose which
	 * layout to rebuild.
	 */
	public static boolean bPayTypeSelected = false;
	/**
	 * Set from the activity cast in onAttach and used for every upward callback, so no callback
	 * may run before attach.
	 */
	private OnPayDetailLeftFragmentClickListener payDetailLeftFragmentClickListener;
	private Activity curActivity;
	private Resources resources;
	
	// Tab Views
	private ImageButton paydetail_back_button;
	private ImageButton paydetail_cancel_button;
	private ImageButton paydetail_next_button;
	private ImageButton paydetail_addinfo_button;
	private ImageButton emailReceiptBtn;
	private ImageButton printReceiptBtn;

	/**
	 * Flipped by the email button; onResume forces it true when the transaction already carries an
	 * email, and the next handler then refuses to continue unless the address field validates.
	 */
	private boolean doEmailReceipt;
	/**
	 * Copied into myTransaction.bPrintReceipt only after validateXact passes on next, so toggling
	 * has no effect on the transaction until then.
	 */
	private boolean doPrintReceipt;

	// Credit Card Views
	public static final String PAYDETAIL_LEFT_FRAGMENT_TAG="PayDetail_Left_Fragment_Tag";
	/**
	 * The three dummy rows act as pay-type selectors: clicking one sets PayType and expands the
	 * matching entry pane.
	 */
	private TableRow paydetail_creditcard_cardnum_value_textview_dummy;
	private TextView paydetail_creditcard_cardnum_value_textview;
	private TextView paydetail_creditcard_expire_value_textview;
	private TextView paydetail_creditcard_zip_value_textview;
	private TextView paydetail_creditcard_cvv2_value_textview;
	private TextView paydetail_creditcard_streetnum_value_textview;

	// Check View
	private TableRow paydetail_check_routingnum_value_textview_dummy;
	private TextView paydetail_check_routingnum_value_textview;
	private TextView paydetail_check_account_number_value_textview;
	private TextView paydetail_check_check_number_value_textview;

	/**
	 * Shows the current check ProcClass name; onStart hides its row when only one class is
	 * allowed.
	 */
	private TextView paydetail_check_proc_class_textView;
	private TextView paydetail_check_proc_type_textView;

	// Cash View
	private TableRow paydetail_cash_tender_value_textview_dummy;
	private TextView paydetail_cash_tender_value_textview;

	// View fields
	private TextView paydetail_subtotal_value_textview;
	private TextView paydetail_tax_value_textview;
	private TextView paydetail_total_value_textview;
	private TextView paydetail_trantype_button;
	private TextView paydetail_swipestatus_textview;
	private TextView swipeBtn;
	private EditText paydetail_cdmemail_edittext;

	// Layout
	private RelativeLayout paydetail_paytype_holder;
	private RelativeLayout paydetail_trantype_holder;

	// Keypad
	private KeypadFragment paydetail_keypad_fragment;

	/**
	 * False means sale and true means return; changeButton flips it, and in return mode doKeypad
	 * ignores digits and backspace on the cash tender field because changeButton locks that field
	 * to the total.
	 */
	private boolean tranTypeSelected;

	/**
	 * Caches the activity and its resources for later lookups, and turns a failed cast into a
	 * ClassCastException that names the missing interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		curActivity = activity;
        resources = curActivity.getResources();
		try {
			payDetailLeftFragmentClickListener = (OnPayDetailLeftFragmentClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPayDetailLeftFragmentClickListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void keypadClicked(View view) {
		doKeypad(view);
	}

	/**
	 * Binds every view, registers this instance as listener, resets the transaction type to SALE
	 * on each view creation, and starts the printer check last, after printReceiptBtn exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.paydetail_fragment_left,
				container, false);

		// Set touch listener's on our keypad fields
		paydetail_trantype_holder = (RelativeLayout) view
				.findViewById(R.id.paydetail_trantype_holder);
		paydetail_trantype_holder.setOnTouchListener(this);

		paydetail_paytype_holder = (RelativeLayout) view
				.findViewById(R.id.paydetail_payment_type_holder);
		paydetail_paytype_holder.setOnTouchListener(this);

		// Card Fields
		paydetail_creditcard_cardnum_value_textview_dummy = (TableRow) view
				.findViewById(R.id.paydetail_creditcard_cardnum_value_textview_dummy);
		paydetail_creditcard_cardnum_value_textview_dummy
				.setOnClickListener(this);

		paydetail_creditcard_cardnum_value_textview = (TextView) view
				.findViewById(R.id.paydetail_creditcard_cardnum_value_textview);
		paydetail_creditcard_expire_value_textview = (TextView) view
				.findViewById(R.id.paydetail_creditcard_expire_value_textview);
		paydetail_creditcard_zip_value_textview = (TextView) view
				.findViewById(R.id.paydetail_creditcard_zip_value_textview);
		paydetail_creditcard_cvv2_value_textview = (TextView) view
				.findViewById(R.id.paydetail_creditcard_cvv2_value_textview);
		paydetail_creditcard_streetnum_value_textview = (TextView) view
				.findViewById(R.id.paydetail_creditcard_streetnum_value_textview);

		// Check Fields
		paydetail_check_routingnum_value_textview_dummy = (TableRow) view
				.findViewById(R.id.paydetail_check_routingnum_value_textview_dummy);
		paydetail_check_routingnum_value_textview_dummy
				.setOnClickListener(this);

		paydetail_check_routingnum_value_textview = (TextView) view
				.findViewById(R.id.paydetail_check_routingnum_value_textview);
		paydetail_check_account_number_value_textview = (TextView) view
				.findViewById(R.id.paydetail_check_account_number_value_textview);
		paydetail_check_check_number_value_textview = (TextView) view
				.findViewById(R.id.paydetail_check_number_value_textview);
		paydetail_check_proc_class_textView = 
				(TextView) view.findViewById(R.id.paydetail_check_proc_class_button);
		paydetail_check_proc_type_textView = 
				(TextView) view.findViewById(R.id.paydetail_check_proc_type_button);

		// Cash Fields
		paydetail_cash_tender_value_textview_dummy = (TableRow) view
				.findViewById(R.id.paydetail_cash_tender_value_textview_dummy);
		paydetail_cash_tender_value_textview_dummy.setOnClickListener(this);

		paydetail_cash_tender_value_textview = (TextView) view
				.findViewById(R.id.paydetail_cash_tender_value_textview);

		// Button fields - Sale/Return
		paydetail_trantype_button = (TextView) view
				.findViewById(R.id.paydetail_button_trantype);
		paydetail_trantype_button.setOnClickListener(this);
		
		// Reset to be a sale to start
		myTransaction.TranType.set(TransactionType.SALE);
		
		// Bottom nav buttons
		paydetail_next_button = (ImageButton) view
				.findViewById(R.id.paydetail_next_button);
		paydetail_next_button.setOnClickListener(this);
		// Next stays hidden until expand or setSwipedLayout shows it, so it cannot be pressed with
		// no pay type chosen.
		paydetail_next_button.setVisibility(View.GONE);

		paydetail_back_button = (ImageButton) view
				.findViewById(R.id.paydetail_back_button);
		paydetail_back_button.setOnClickListener(this);

		paydetail_cancel_button = (ImageButton) view
				.findViewById(R.id.paydetail_cancel_button);
		paydetail_cancel_button.setOnClickListener(this);
		
		paydetail_addinfo_button = (ImageButton) view
				.findViewById(R.id.paydetail_custinfo_button);
		paydetail_addinfo_button.setOnClickListener(this);
		
		// email receipt fields
		emailReceiptBtn = (ImageButton) view
				.findViewById(R.id.paydetail_email_receipt_btn);
		emailReceiptBtn.setOnClickListener(this);

		// print receipt fields
		printReceiptBtn = (ImageButton) view
				.findViewById(R.id.paydetail_print_receipt_btn);
		printReceiptBtn.setOnClickListener(this);

		// cardholder email fields
		paydetail_cdmemail_edittext = (EditText) view
				.findViewById(R.id.paydetail_cdmemail);
		paydetail_cdmemail_edittext.setOnTouchListener(this);

		// Must run after all field lookups above, since it registers listeners on those same
		// fields.
		setTouchListeners();

		paydetail_swipestatus_textview = (TextView) view.findViewById(R.id.paydetail_swiper_label);

		swipeBtn = (TextView)view
				.findViewById(R.id.paydetail_swipe_button);

		swipeBtn.setOnClickListener(this);

		// Hides the print button first; it reappears only if the asynchronous check reports a
		// connected printer.
		checkPrinterStatus();

		return view;
	}

	/**
	 * The task gets pHandler for its messages and this fragment as listener, so its outcome
	 * arrives in onCheckPrinterStatusConcluded.
	 */
	private void checkPrinterStatus() {
		printReceiptBtn.setVisibility(View.INVISIBLE);
		CheckPrinterStatusTask checkPrinterStatusTask = new CheckPrinterStatusTask(getActivity(), pHandler);
		checkPrinterStatusTask.setListener(this);
		checkPrinterStatusTask.execute();
	}

	@Override
	public void onCheckPrinterStatusConcluded(Boolean printerConnected) {
		if (printerConnected) {
			printReceiptBtn.setVisibility(View.VISIBLE);
		}
		else {
			printReceiptBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Every entry field routes touches to onTouch, which swaps the system keyboard for the in-app
	 * keypad.
	 */
	public void setTouchListeners() {
		/*
		 * setting the touch listener for the creditcard input
		 */
		paydetail_creditcard_cardnum_value_textview.setOnTouchListener(this);
		paydetail_creditcard_expire_value_textview.setOnTouchListener(this);
		paydetail_creditcard_zip_value_textview.setOnTouchListener(this);
		paydetail_creditcard_cvv2_value_textview.setOnTouchListener(this);
		paydetail_creditcard_streetnum_value_textview.setOnTouchListener(this);

		/*
		 * Check touch listeners
		 */
		paydetail_check_routingnum_value_textview.setOnTouchListener(this);
		paydetail_check_account_number_value_textview.setOnTouchListener(this);
		paydetail_check_check_number_value_textview.setOnTouchListener(this);

		/*
		 * Cash select listeners
		 */
		paydetail_cash_tender_value_textview.setOnTouchListener(this);
	}
	
	public void showPrintButton() {
		printReceiptBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses any keypad already registered under its tag so repeated calls never stack duplicates;
	 * a fresh one gets the backspace type.
	 */
	public void showKeypad() {
		paydetail_keypad_fragment = (KeypadFragment)getFragmentManager().findFragmentByTag("Keypad_Fragment_Tag");
		if (paydetail_keypad_fragment == null) {
			paydetail_keypad_fragment = new KeypadFragment();
			paydetail_keypad_fragment.setType(KeypadFragment.KeyPadType.BACKSPACE_TYPE);
		}

		// Only when not yet added: hides the banner and the sale/return holder to make room, then
		// adds with a fade and pushes onto the back stack so the back key removes it.
		if (!paydetail_keypad_fragment.isAdded()) {
			payDetailLeftFragmentClickListener.hideBanner();
			paydetail_trantype_holder.setVisibility(View.GONE);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(android.R.animator.fade_in,
							android.R.animator.fade_out);
			transaction.add(R.id.paydetail_left_keypad_holder,
					paydetail_keypad_fragment,
					"Keypad_Fragment_Tag");
			transaction.addToBackStack(null).commit();
		}
	}

	/**
	 * Mirrors showKeypad and does nothing when the keypad was never created or is already removed;
	 * the removal is also pushed onto the back stack.
	 */
	public void hideKeypad() {
		if (paydetail_keypad_fragment != null
				&& (paydetail_keypad_fragment.isAdded())) {
			payDetailLeftFragmentClickListener.showBanner();
			paydetail_trantype_holder.setVisibility(View.VISIBLE);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(android.R.animator.fade_in,
							android.R.animator.fade_out);
			transaction.remove(paydetail_keypad_fragment);
			transaction.addToBackStack(null).commit();
		}
	}

	/*
	 * hiding and showing of the edit fields for each of the payment types
	 */
	@Override
	public void onStart() {
		super.onStart();
		// A card that is not good leaves the field's current text in place rather than writing
		// partial card info.
		if (myTransaction.CardData.isCardGood()) {
			paydetail_creditcard_cardnum_value_textview
			.setText(myTransaction.CardData.getCardInfo());
		}
		paydetail_creditcard_expire_value_textview
		.setText(myTransaction.CardData.getExpDate().toString());

		paydetail_creditcard_zip_value_textview
		.setText(myTransaction.BillingAddr.Zip);
		paydetail_creditcard_cvv2_value_textview
		.setText(myTransaction.CVV2);
		paydetail_creditcard_streetnum_value_textview
		.setText(myTransaction.BillingAddr.Address1.trim());

		paydetail_check_routingnum_value_textview
		.setText(myTransaction.Check.Routing);
		paydetail_check_account_number_value_textview
		.setText(myTransaction.Check.Account);
		paydetail_check_check_number_value_textview
		.setText(myTransaction.Check.CheckNum);

		paydetail_check_proc_class_textView.setText(myTransaction.Check.ProcClass.name());
		// A row with a single allowed value offers no choice, so it is hidden; the same rule
		// applies to the process type and account type rows below.
		if (myTransaction.Check.ProcClass.listAllowed().length > 1) {
			curActivity.findViewById(R.id.paydetail_check_procclassrow)
					   .setVisibility(View.VISIBLE);
		}
		else {
			curActivity.findViewById(R.id.paydetail_check_procclassrow)
					   .setVisibility(View.GONE);
		}

		paydetail_check_proc_type_textView.setText(myTransaction.Check.ProcType.name());
		if (myTransaction.Check.ProcType.listAllowed().length > 1) {
			curActivity.findViewById(R.id.paydetail_check_procactionrow)
					   .setVisibility(View.VISIBLE);
		}
		else {
			curActivity.findViewById(R.id.paydetail_check_procactionrow)
					   .setVisibility(View.GONE);
		}

		if (myTransaction.Check.AcctType.listAllowed().length > 1) {
			curActivity.findViewById(R.id.paydetail_check_acctyperow)
					   .setVisibility(View.VISIBLE);
		}
		else {
			curActivity.findViewById(R.id.paydetail_check_acctyperow)
					   .setVisibility(View.GONE);
		}

		/*
		 * enable the specified payment methods
		 */
		if (myTransaction.PayType.isAllowed(PaymentType.CREDIT)) {
			paydetail_creditcard_cardnum_value_textview_dummy.setVisibility(View.VISIBLE);
		} else {
			paydetail_creditcard_cardnum_value_textview_dummy
			.setVisibility(View.GONE);
		}
		if (myTransaction.PayType.isAllowed(PaymentType.CHECK)) {
			paydetail_check_routingnum_value_textview_dummy.setVisibility(View.VISIBLE);
		} else {
			paydetail_check_routingnum_value_textview_dummy
			.setVisibility(View.GONE);
		}
		if (myTransaction.PayType.isAllowed(PaymentType.CASH)) {
			paydetail_cash_tender_value_textview_dummy.setVisibility(View.VISIBLE);
		} else {
			paydetail_cash_tender_value_textview_dummy
			.setVisibility(View.GONE);
		}
		
		// All panes start collapsed here; onResume, which runs after onStart, reopens one when
		// bPayTypeSelected is set.
		curActivity.findViewById(R.id.paydetail_creditcard_pane).setVisibility(View.GONE);
		curActivity.findViewById(R.id.paydetail_check_pane).setVisibility(View.GONE);
		curActivity.findViewById(R.id.paydetail_cash_pane).setVisibility(View.GONE);

		// Only disables the sale/return toggle; nothing in this method enables it again.
		if (!myTransaction.TranType.isAllowed(TransactionType.RETURN)) {
			paydetail_trantype_button.setEnabled(false);
		}
	}
	
	/**
	 * Re-enables the navigation buttons, which setSwipedLayout may have dimmed, and shows the
	 * bad-swipe message in the card field.
	 */
	public void bad_swipe() {
		enable_buttons(true);
		paydetail_creditcard_cardnum_value_textview
		.setText(getResources().getString(R.string.bad_swipe));
	}

	/**
	 * Rebuilds the layout from the shared flags and shows the amount plus tax as the cash tender
	 * hint; for example, 20.00 plus 1.60 gives a hint of 21.60.
	 */
	@Override
	public void onResume() {
		/*
		 * This makes sure that the obtained values from the rest of the app are
		 * properly accounted for.
		 */

		String total = MoneyUtils.bDtoString(myTransaction.Amount.add(myTransaction.Tax));
		paydetail_swipestatus_textview.setTextColor(resources.getColor(R.color.totalblue));

		// A swiped card takes precedence over a plain pay-type selection; with neither, reset
		// clears payment info and tells the host the transaction was cancelled.
		if (bPayTypeSelected && myTransaction.isSwiped) {
			setSwipedLayout();
		} else if (bPayTypeSelected) {
			setPayTypeView();
		} else {
			reset();
		}

		// An empty stored email shows the receipt-off state; a stored one switches email receipts
		// on and shows the address field.
		if (ePNStringUtils.isEmptyORNull(myTransaction.Email)) {
			emailReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.emailreceiptoff));
			paydetail_cdmemail_edittext.setVisibility(View.INVISIBLE);
		}
		else {
			doEmailReceipt = true;
			emailReceiptBtn.setImageDrawable(getResources().getDrawable(R.drawable.emailreceipton));
			paydetail_cdmemail_edittext.setVisibility(View.VISIBLE);
		}
		paydetail_cdmemail_edittext.setText(myTransaction.Email);

		paydetail_cash_tender_value_textview.setHint(total);
		super.onResume();
	}

	/**
	 * Reopens the pane matching the current PayType; any other value, such as NONE, leaves the
	 * layout as it is.
	 */
	public void setPayTypeView() {
		switch (myTransaction.PayType.get()) {
		case PaymentType.CREDIT:
			expand(paydetail_creditcard_cardnum_value_textview_dummy);
			break;
		case PaymentType.CASH:
			expand(paydetail_cash_tender_value_textview_dummy);
			break;
		case PaymentType.CHECK:
			expand(paydetail_check_routingnum_value_textview_dummy);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * setNonSwipedLayout clears isSwiped as a side effect, so its value is saved and restored for
	 * the next onResume; clearFields then wipes only the text, and onStart refills it from the
	 * transaction.
	 */
	@Override
	public void onStop() {
		super.onStop();
		boolean swiped = myTransaction.isSwiped;
		setNonSwipedLayout();
		myTransaction.isSwiped = swiped;
		clearFields();
	}

	/**
	 * Dispatches every registered click by view id; ids without a case are ignored.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.paydetail_button_trantype:
			changeButton(view);
			break;
		case R.id.paydetail_back_button:
			// Clears the payment state and notifies the host before the activity finishes.
			reset();
			curActivity.finish();
			break;
		case R.id.paydetail_cancel_button:
			// With a pay type open, cancel only returns to the pay-type picker; with none open, it
			// asks through a dialog whether to cancel the whole transaction.
			enableSwipeBtn();
			if (bPayTypeSelected) {
				reset();
			} else {
				getAlertDialogFragmentCancel();
			}
			break;
		case R.id.paydetail_custinfo_button:
			payDetailLeftFragmentClickListener.custInfoButtonClicked();
			break;
		case R.id.paydetail_next_button:
			// Fields are copied into the transaction first because validateXact reads its values
			// mostly from myTransaction rather than from the views.
			updateTransact();
			if (validateXact()) {
				myTransaction.bPrintReceipt = doPrintReceipt;
				// An invalid address while email receipts are on stops here with no message, and
				// the host is not told.
				if (doEmailReceipt && !ePNStringUtils.validateEmail(paydetail_cdmemail_edittext.getText().toString())) {
					return;
				}
				else if (doEmailReceipt) {
					myTransaction.Email = paydetail_cdmemail_edittext.getText().toString();
				}
				payDetailLeftFragmentClickListener.nextButtonClicked();
			}
			break;
		case R.id.paydetail_creditcard_cardnum_value_textview_dummy:
			// Credit keeps any fees and leaves the swipe button enabled, whereas check and cash
			// below clear the fees and disable swiping.
			myTransaction.PayType.set(PaymentType.CREDIT);
			expand(view);
			break;
		case R.id.paydetail_check_routingnum_value_textview_dummy:
			disableSwipeBtn();
			myTransaction.PayType.set(PaymentType.CHECK);
			removeFees();
			expand(view);
			break;
		case R.id.paydetail_cash_tender_value_textview_dummy:
			disableSwipeBtn();
			myTransaction.PayType.set(PaymentType.CASH);
			removeFees();
			// In return mode the tender is filled with the total, because doKeypad will not let
			// the user edit it.
			if (tranTypeSelected) {
				paydetail_cash_tender_value_textview.setText(MoneyUtils.bDtoDollarString(myTransaction.getTotal()));
			}
			expand(view);
			break;	
		case R.id.paydetail_email_receipt_btn:
			toggleEmailReceipt();
			break;
		case R.id.paydetail_print_receipt_btn:
			togglePrintReceipt();
			break;
		case R.id.paydetail_swipe_button:
			payDetailLeftFragmentClickListener.onSwipeButtonClicked();
			break;
		case R.id.paydetail_check_proc_class_button:
			payDetailLeftFragmentClickListener.processClassClicked();
			break;
		case R.id.paydetail_check_proc_type_button:
			payDetailLeftFragmentClickListener.processTypeClicked();
			break;
		}
	}

	/**
	 * Full opacity marks the swipe button as usable; disableSwipeBtn dims it to 35 percent.
	 */
	private void enableSwipeBtn() {
		swipeBtn.setEnabled(true);
		swipeBtn.setAlpha(1f);
	}

	private void disableSwipeBtn() {
		swipeBtn.setEnabled(false);
		swipeBtn.setAlpha(.35f);
	}

	/**
	 * Switches the receipt icon and shows or hides the address field to match the new flag value.
	 */
	private void toggleEmailReceipt() {
		doEmailReceipt = !doEmailReceipt;

		if (doEmailReceipt) {
			emailReceiptBtn.setImageDrawable(resources.getDrawable(R.drawable.emailreceipton));
			paydetail_cdmemail_edittext.setVisibility(View.VISIBLE);
		} else {
			emailReceiptBtn.setImageDrawable(resources.getDrawable(R.drawable.emailreceiptoff));
			paydetail_cdmemail_edittext.setVisibility(View.INVISIBLE);
		}
	}

	private void togglePrintReceipt() {
		doPrintReceipt = !doPrintReceipt;

		if (doPrintReceipt) 
			printReceiptBtn.setImageDrawable(resources.getDrawable(R.drawable.printreceipton));
		else 
			printReceiptBtn.setImageDrawable(resources.getDrawable(R.drawable.printreceiptoff));
	}

	/**
	 * The dialog type is a static field, so it must be set before getAlertDialogFragment shows the
	 * dialog.
	 */
	public void getAlertDialogFragmentCancel() {
		AlertDialogFragment.TYPE = AlertDialogFragment.CANCEL_TRANSACTION;
		getAlertDialogFragment();
	}

	/**
	 * Called for a swiped card that has expired: wipes the payment info, returns to manual credit
	 * entry with the expiry and CVV2 fields visible, and makes the card field editable again.
	 */
	public void handle_swiped_exp_card() {
		toastMsg(resources.getString(R.string.invalid_exp_date));
		myTransaction.resetPaymentInfo();
		myTransaction.PayType.set(PaymentType.CREDIT);
		updateScreen();
		toggleExpCVV2Views(true);
		expand(paydetail_creditcard_cardnum_value_textview_dummy);
		paydetail_creditcard_cardnum_value_textview.setFocusableInTouchMode(true);
	}

	/**
	 * Checks the current pay type; the first failing test focuses its field and returns false,
	 * NONE always fails, and anything that passes returns true. A swiped, good, unexpired card
	 * passes with no further checks.
	 */
	public boolean validateXact() {
        BigDecimal iTotal;

		switch (myTransaction.PayType.get()) {
		case PaymentType.CREDIT:
			// A keyed card that is not good, or keyed and expired, sends focus to the field to
			// fix; a swiped expired card instead goes through handle_swiped_exp_card.
			if (!myTransaction.CardData.isCardGood() && !myTransaction.CardData.isSwiped()) {
				paydetail_creditcard_cardnum_value_textview.requestFocus();
				return false;
			} else if (myTransaction.CardData.isExpired() && !myTransaction.CardData.isSwiped()) {
				paydetail_creditcard_expire_value_textview.requestFocus();
				return false;
			} else if (myTransaction.CardData.isExpired()) {
				handle_swiped_exp_card();
				return false;
			}
			break;
		case PaymentType.CASH:
			// The tip is included here, unlike the onResume hint. For example, amount 10.00, tip
			// 1.50 and tax 0.83 give 12.33, so a tender of 12.00 fails and 12.33 passes.
			iTotal = myTransaction.Amount.add(myTransaction.Tip)
								   		 .add(myTransaction.Tax);
			BigDecimal compareTotal = new BigDecimal(MoneyUtils
					.bDtoString(iTotal));
			// The signum test refuses zero or negative tender even when the total itself is zero.
			if (myTransaction.Tender.signum() <= 0
					|| myTransaction.Tender.compareTo(compareTotal) < 0) {
				paydetail_cash_tender_value_textview.requestFocus();
				paydetail_cash_tender_value_textview
						.setBackgroundDrawable(resources
								.getDrawable(R.drawable.entry_box_red_border));
				super.toastMsg("Tendered amount must be equal to or greater than the total.");
				return false;
			} else {
				// Unless allowMillion() is true the lower iOneHThousand limit applies. Totals at
				// or above iOneMillion are always refused. Both limits are exclusive.
				if (!myTransaction.allowMillion() && compareTotal.compareTo(myTransaction.iOneHThousand) >= 0) {
					super.toastMsg("Total Amount Must Be Less Than $100,000.00");
					return false;
				}
				else if (compareTotal.compareTo(myTransaction.iOneMillion) >= 0) {
					super.toastMsg("Total Amount Must Be Less Than $1,000,000.00");
					return false;
				}
				else if (doEmailReceipt && 
						paydetail_cdmemail_edittext.getText().toString().length() > 0 &&
						!ePNStringUtils.validateEmail(paydetail_cdmemail_edittext.getText().toString())) {
					// The cash branch alone checks email here: a non-empty invalid address and an
					// empty address with receipts on both raise the same dialog type.
					AlertDialogFragment.TYPE = AlertDialogFragment.INVALID_SIGNATURE_EMAIL;
					getAlertDialogFragment();
					return false;
				}
				else if (doEmailReceipt && paydetail_cdmemail_edittext.getText().toString().length() == 0) {
					AlertDialogFragment.TYPE = AlertDialogFragment.INVALID_SIGNATURE_EMAIL;
					getAlertDialogFragment();					
					return false;
				}
			}
			break;
		case PaymentType.CHECK:
			// Routing must pass isRoutingGood and the account must be non-empty; the check number
			// is required only when the UIReq entry for the current process class reads Y.
			if (!myTransaction.Check.isRoutingGood()) {
				super.toastMsg("Invalid Routing Number");
				paydetail_check_routingnum_value_textview.requestFocus();
				return false;
			} else if (myTransaction.Check.Account.length() == 0 || myTransaction.Check.Account.matches("\\D")) {
				super.toastMsg("Invalid Account Number");
				paydetail_check_account_number_value_textview.requestFocus();
				return false;
			} else if ( myTransaction.Check.UIReq.get(myTransaction.Check.ProcClass.name(),
												  	 111).equals("Y")) {
				if (myTransaction.Check.CheckNum.length() == 0 || myTransaction.Check.CheckNum.matches("\\D")) {
					super.toastMsg("Invalid Check Number");
					paydetail_check_check_number_value_textview.requestFocus();
					return false;
				}
			} else {
				if (myTransaction.Check.CheckNum.matches("\\D")) {
					super.toastMsg("Invalid Check Number");
					paydetail_check_check_number_value_textview.requestFocus();
					return false;
				}
			}
			break;
		case PaymentType.NONE:
			return false;
		}
		return true;
	}

	/**
	 * Does nothing unless returns are allowed. Switching to sale restores the normal style and
	 * recalculates totals; switching to return clears fees and locks the cash tender text and hint
	 * to the new total.
	 */
	public void changeButton(View view) {
		if (myTransaction.TranType.isAllowed(TransactionType.RETURN)) {
			tranTypeSelected = !tranTypeSelected;

			// if tranType = sale
			if (!tranTypeSelected) {
				paydetail_trantype_button
				.setText(resources.getString(R.string.salelabel));
				paydetail_trantype_button.setTextColor(Color.BLACK);
				paydetail_trantype_button
				.setBackgroundResource(R.drawable.entry_box_style_button);
				myTransaction.TranType.set(TransactionType.SALE);
				Transaction.getTransaction().recalc();
				payDetailLeftFragmentClickListener.updateBannerTotals();
			}
			// else tranType = return
			else {
				paydetail_trantype_button
				.setText(resources.getString(R.string.returnlabel));
				paydetail_trantype_button.setTextColor(Color.WHITE);
				paydetail_trantype_button.
				setBackgroundResource(R.drawable.entry_box_style_button_red_background);
				myTransaction.TranType.set(TransactionType.RETURN);
				removeFees();
				paydetail_cash_tender_value_textview.setText(MoneyUtils.bDtoDollarString(myTransaction.getTotal()));
				paydetail_cash_tender_value_textview.setHint(MoneyUtils.bDtoString(myTransaction.getTotal()));
			}
		}
	}
	
	// Clears the service and convenience fees and refreshes the totals
	private void removeFees() {
		myTransaction.setServiceFee(BigDecimal.ZERO);
		myTransaction.setConvenienceFee(BigDecimal.ZERO);
		Transaction.getTransaction().recalc();
		paydetail_cash_tender_value_textview.setHint(MoneyUtils.bDtoString(myTransaction.getTotal()));
		payDetailLeftFragmentClickListener.updateBannerTotals();
	}
	
    /**
     * Touches only the view text, not the transaction; setFocusable(true) undoes the lock that
     * onSwipeReceived puts on the card field.
     */
    public void clearFields() {
		paydetail_creditcard_cardnum_value_textview.setText("");
		paydetail_creditcard_cardnum_value_textview.setFocusable(true);
		paydetail_creditcard_expire_value_textview.setText("");
		paydetail_creditcard_zip_value_textview.setText("");
		paydetail_creditcard_cvv2_value_textview.setText("");
		paydetail_creditcard_streetnum_value_textview.setText("");
		paydetail_check_routingnum_value_textview.setText("");
		paydetail_check_account_number_value_textview.setText("");
		paydetail_check_check_number_value_textview.setText("");
		paydetail_cash_tender_value_textview.setText("");
	}

	/**
	 * Order matters: the layout and text are cleared before the transaction payment info is reset
	 * and totals recalculated, and only then is the host told that the transaction was cancelled.
	 */
	public void reset() {
		bPayTypeSelected = false;
		paydetail_creditcard_cardnum_value_textview.setFocusableInTouchMode(true);
		setNonSwipedLayout();
		clearFields();
		collapseAll();
		myTransaction.resetPaymentInfo();
		Transaction.getTransaction().recalc();
		payDetailLeftFragmentClickListener.onXactCancelled();
	}

	/**
	 * Needs the fragment's view to exist, since getView is dereferenced directly; it also hides
	 * the keypad and the next button.
	 */
	private void collapseAll() {
		hideKeypad();
		View view = super.getView();
		view.findViewById(R.id.paydetail_default_payment_view).setVisibility(View.VISIBLE);
		view.findViewById(R.id.paydetail_creditcard_pane).setVisibility(View.GONE);
		view.findViewById(R.id.paydetail_check_pane).setVisibility(View.GONE);
		view.findViewById(R.id.paydetail_cash_pane).setVisibility(View.GONE);
		paydetail_next_button.setVisibility(View.GONE);
	}

	/**
	 * Shows the keypad, marks a pay type as chosen, swaps the default view for the matching pane
	 * and focuses its first field, which isKeypadable needs so keypad presses have a target.
	 */
	private void expand(View view) {
		showKeypad();
		bPayTypeSelected = true;
		View parentView = super.getView();
		if (view.getId() == R.id.paydetail_creditcard_cardnum_value_textview_dummy) {
			parentView.findViewById(R.id.paydetail_default_payment_view).setVisibility(View.GONE);
			parentView.findViewById(R.id.paydetail_creditcard_pane).setVisibility(View.VISIBLE);
			parentView.findViewById(R.id.paydetail_creditcard_cardnum_value_textview).requestFocus();
		} else if (view.getId() == R.id.paydetail_check_routingnum_value_textview_dummy) {
			parentView.findViewById(R.id.paydetail_default_payment_view).setVisibility(View.GONE);
			parentView.findViewById(R.id.paydetail_check_pane).setVisibility(View.VISIBLE);
			parentView.findViewById(R.id.paydetail_check_routingnum_value_textview).requestFocus();
		} else if (view.getId() == R.id.paydetail_cash_tender_value_textview_dummy) {
			parentView.findViewById(R.id.paydetail_default_payment_view).setVisibility(View.GONE);
			parentView.findViewById(R.id.paydetail_cash_pane).setVisibility(View.VISIBLE);
			parentView.findViewById(R.id.paydetail_cash_tender_value_textview).requestFocus();
		}
		paydetail_next_button.setVisibility(View.VISIBLE);
	}

	/*
	 * hides the keyboard that pops up when a text edit field is selected
	 */
	@Override
	public boolean onTouch(View v, MotionEvent arg1) {
		switch (v.getId()) {
		case R.id.paydetail_payment_type_holder:
		case R.id.paydetail_cdmemail:
			hideKeypad();
			break;
		case R.id.paydetail_creditcard_cardnum_value_textview:
		case R.id.paydetail_creditcard_expire_value_textview:
		case R.id.paydetail_creditcard_zip_value_textview:
		case R.id.paydetail_creditcard_cvv2_value_textview:
		case R.id.paydetail_creditcard_streetnum_value_textview:
		case R.id.paydetail_check_routingnum_value_textview:
		case R.id.paydetail_check_account_number_value_textview:
		case R.id.paydetail_check_number_value_textview:
		case R.id.paydetail_cash_tender_value_textview:
			hideIME(v);
			showKeypad();
			break;
		}
		return false;
	}

	/**
	 * Works on digits only: for example "$12.34" becomes "1234", then "123", which is formatted
	 * back as an amount; an empty field becomes "0".
	 */
	private void doBackspace(TextView payEditTextField) {
        CharSequence payValueString = ePNStringUtils.onlyNumbers(payEditTextField.getText());
		if (payValueString.length() > 0) {
			payValueString = payValueString.subSequence(0,
					payValueString.length() - 1);
		} else {
			payValueString = "0";
		}
		payEditTextField.setText(NumberUtils.toAmountString(NumberUtils.toDollars(payValueString)));
	}

	/**
	 * A text-only keypad handler: unlike doKeypad it keeps no PAN bookkeeping and makes no
	 * updateTransact or updateScreen calls.
	 */
	public void doKeypadClicked(View view) {
		if (!isKeypadable()) {
			super.toastMsg("No field selected");
			return;
		}
		// The cast holds because isKeypadable has just confirmed that focus is on one of the entry
		// TextViews.
		TextView currentField = (TextView) getActivity().getCurrentFocus();
		ImageButton doneOrBackspaceBtn = (ImageButton) getActivity().findViewById(R.id.keypad_done_or_backspace);
		if (view.getId() == getActivity().findViewById(R.id.keypad_add_or_clear).getId()) {
			currentField.setText("");
		} else if (view.getId() == curActivity.findViewById(R.id.keypad_done_or_backspace).getId()) {
			// The done/backspace button carries its drawable id as its tag, and it deletes only
			// while it is in backspace mode.
			if (doneOrBackspaceBtn.getTag().equals(R.drawable.backspace)) {
				if (currentField.getText().length() > 0) {
					if (currentField == paydetail_cash_tender_value_textview) {
						doBackspace(currentField);
					} else {
						String tempval = ((currentField).getText().toString()).replace(" ", "");
						tempval = (String) tempval.subSequence(0, currentField.getText().length() - 1);
						currentField.setText(tempval);
					}
				}
			}
		} else if (myTransaction.PayType.get() == PaymentType.CASH) {
			String payValueString = NumberUtils.onlyNumbers(currentField
					.getText());
			if (currentField == paydetail_cash_tender_value_textview) {
				currentField
						.setText(NumberUtils.toAmountString(NumberUtils.toDollars(payValueString
								+ ((Button) view).getText().toString())));
			}
		} else {
			// Expiry is capped at five characters, the MM/YY form.
			if (currentField == paydetail_creditcard_expire_value_textview
					&& paydetail_creditcard_expire_value_textview.getText().length() == 5) {
				return;
			}
			currentField.append(((Button) view).getText());
			updateFields(currentField);
		}
	}

	/*
	 * Handling of keypad button clicks
	 */

	public void doKeypad(View view) {
		if (!isKeypadable()) {
			super.toastMsg("No field selected");
			return;
		}
		TextView currentField = (TextView) curActivity.getCurrentFocus();
		ImageButton doneOrBackspaceBtn = (ImageButton) getActivity().findViewById(R.id.keypad_done_or_backspace);
		// Routing and PAN are also nulled in the transaction, because updateScreen re-renders
		// those two fields from stored values rather than from the field text.
		if (view.getId() == curActivity.findViewById(R.id.keypad_add_or_clear).getId()) {
			currentField.setText("");
			switch (currentField.getId()) {
			case R.id.paydetail_check_routingnum_value_textview:
				myTransaction.Check.Routing = null;
				break;
			case R.id.paydetail_creditcard_cardnum_value_textview:
				myTransaction.CardData.SetPan(null);
				break;
			}
		} else if (view.getId() == curActivity.findViewById(
				R.id.keypad_done_or_backspace).getId()) {
			if (doneOrBackspaceBtn.getTag().equals(R.drawable.backspace)) {
				if (currentField.getText().length() > 0) {
					if (currentField == paydetail_creditcard_cardnum_value_textview) {
						// The display is masked, so the stored PAN is trimmed separately from the
						// text, and updateScreen re-masks the result. An empty stored PAN stays
						// empty.
						String tempVal = myTransaction.CardData.getPan().toString();
						currentField
								.setText(currentField
										.getText()
										.subSequence(
												0,
												(currentField.getText())
														.length() - 1));
						tempVal = tempVal.substring(0, Math.max(0, tempVal.length() - 1));
						myTransaction.CardData.SetPan(tempVal);
						updateScreen();
					} else if (currentField == paydetail_cash_tender_value_textview) {
						// In return mode the tender is locked to the total, so backspace is
						// ignored.
						if (!tranTypeSelected)
							doBackspace(currentField);
					} else {
						currentField
								.setText(currentField
										.getText()
										.subSequence(
												0,
												(currentField.getText())
														.length() - 1));
					}
				} else if (currentField == paydetail_creditcard_cardnum_value_textview) {
					// Backspace on an already empty card field clears the stored PAN too, so a
					// stale PAN cannot be masked back in.
					myTransaction.CardData.SetPan(null);
					updateScreen();
				}
			}
		} else if (myTransaction.PayType.get() == PaymentType.CASH) {
			String payValueString = NumberUtils.onlyNumbers(currentField
					.getText());
			// The pressed digit is appended to the existing digits and the result is reformatted
			// as an amount; return mode ignores the key.
			if (currentField == paydetail_cash_tender_value_textview && !tranTypeSelected) {
				currentField
						.setText(NumberUtils.toAmountString(NumberUtils.toDollars(payValueString
								+ ((Button) view).getText().toString())));
			}
		} else {
			if (currentField == paydetail_creditcard_expire_value_textview
					&& paydetail_creditcard_expire_value_textview.getText().length() == 5) {
				return;
			}
			// Other fields take the key text literally, then updateFields applies the per-field
			// length rules and focus advance.
			currentField.append(((Button) view).getText());
			updateFields(currentField);
		}
		// Cash is skipped because the tender is read only when next is pressed, in onClick.
		if (myTransaction.PayType.get() != PaymentType.CASH) {
			updateTransact();
		}
		// Skipping the refresh while backspacing the expiry keeps a partly erased date from being
		// rewritten from the stored MM and YY.
		if (currentField != paydetail_creditcard_expire_value_textview
				|| !doneOrBackspaceBtn.getTag().equals(R.drawable.backspace)) {
			updateScreen();
		}
	}

	/**
	 * Applies the rules for the field that just received a key; fields without a case are left
	 * untouched.
	 */
	private void updateFields(TextView view) {
		switch (view.getId()) {
		case R.id.paydetail_creditcard_cardnum_value_textview:
			// The display is masked, so the real PAN is built up in CardData by appending the last
			// typed character until PAN_MAX_LENGTH; keys beyond that do not reach the PAN.
			StringBuilder buf = new StringBuilder(myTransaction.CardData.getPan().toString());
			if (buf.length() < SerialCardData.PAN_MAX_LENGTH) {
				String textString = paydetail_creditcard_cardnum_value_textview
						.getText().toString();
				buf.append(textString.substring(textString.length() - 1));
				myTransaction.CardData.SetPan(buf.toString());
			}
			break;
		case R.id.paydetail_creditcard_expire_value_textview:
			String expDigits = ePNStringUtils.onlyNumbers(paydetail_creditcard_expire_value_textview
					.getText().toString());
			
			// Typing 1, 2 checks month 12; typing 3 rewrites the text as "12/3"; the fourth digit
			// gives "12/34", which has four digits, so focus moves to CVV2. A month of 00 or 13
			// clears the field and marks it red.
			if (expDigits.length() < 4) {
				if (expDigits.length() == 2) {
					int month = Integer.parseInt(expDigits);
					if (month < 1 || month > 12) {
						invalidExpField();
						toastMsg("Invalid Expire Month");
					}
				}
				if (expDigits.length() > 2) {
					paydetail_creditcard_expire_value_textview.setText(
							expDigits.substring(0,2) + "/" +
							expDigits.substring(2));
				}
				return;
			} else {
				paydetail_creditcard_cvv2_value_textview.requestFocus();
			}
			break;
		case R.id.paydetail_creditcard_zip_value_textview:
			// Postal code input is cut at five characters and focus moves to the street number.
			if (view.getText().length() >= 5) {
				// force 5 digits for postal code
				view.setText(view.getText().subSequence(0, 5));
				paydetail_creditcard_streetnum_value_textview.requestFocus();
			}
			break;
		case R.id.paydetail_creditcard_cvv2_value_textview:
			int maxLength;
			String ccType = myTransaction.CardData.getCardType().toString();
			// AMEX cards take a 4-digit CVV2 and all others take 3; reaching the limit truncates
			// the field and moves focus to the postal code.
			maxLength = (ccType.equals("AMEX")) ? 4 : 3;

			if (view.getText().length() >= maxLength) {
				view.setText(view.getText().subSequence(0, maxLength));
				paydetail_creditcard_zip_value_textview.requestFocus();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the expiry red, empties it and refocuses it so the date is typed again.
	 */
	private void invalidExpField() {
		paydetail_creditcard_expire_value_textview
		.setBackgroundDrawable(resources
				.getDrawable(R.drawable.entry_box_red_border));
		paydetail_creditcard_expire_value_textview.setText("");
		paydetail_creditcard_expire_value_textview.requestFocus();
	}

	/**
	 * Restores the normal border after a valid date.
	 */
	private void validExpField() {
		paydetail_creditcard_expire_value_textview
		.setBackgroundDrawable(resources
				.getDrawable(R.drawable.entry_box));
	}

	/**
	 * Copies the fields of the current pay type into myTransaction; NONE copies nothing.
	 */
	private void updateTransact() {
		switch (myTransaction.PayType.get()) {
		case PaymentType.CREDIT:
			String expDigits = ePNStringUtils.onlyNumbers(paydetail_creditcard_expire_value_textview
					.getText().toString());
			
			// Only a full four-digit date is stored and checked for expiry; anything shorter
			// stores empty month and year.
			if (expDigits.length() == 4) {
				myTransaction.CardData.SetExpire(expDigits.substring(0, 2), expDigits.substring(2, 4));
				if (myTransaction.CardData.isExpired()) {
					invalidExpField();
					toastMsg(resources.getString(R.string.invalid_exp_date));
				} else 
					validExpField();
			}
			else {
				myTransaction.CardData.SetExpire("","");
			}
			myTransaction.CVV2 = paydetail_creditcard_cvv2_value_textview
					.getText().toString();
			myTransaction.BillingAddr.Address1 = paydetail_creditcard_streetnum_value_textview
					.getText().toString();
			myTransaction.BillingAddr.Zip = paydetail_creditcard_zip_value_textview
					.getText().toString();
			break;
		case PaymentType.CHECK:
			myTransaction.Check.Routing = paydetail_check_routingnum_value_textview
					.getText().toString();
			myTransaction.Check.Account = paydetail_check_account_number_value_textview
					.getText().toString();
			myTransaction.Check.CheckNum = paydetail_check_check_number_value_textview
					.getText().toString();
			break;
		case PaymentType.CASH:
			String dollartendered = (paydetail_cash_tender_value_textview
					.getText().toString());
			// An empty tender becomes zero, and validateXact then refuses it; text that is still
			// non-numeric after cleaning makes new BigDecimal throw NumberFormatException.
			if (dollartendered.isEmpty()) {
				myTransaction.Tender = BigDecimal.ZERO;
			} else {
				dollartendered = MoneyUtils.bDStringCleaner(dollartendered);
				myTransaction.Tender = new BigDecimal(dollartendered);
			}
			break;
		}
	}

	/**
	 * Renders the transaction back onto the fields of the current pay type; cash is left alone
	 * because its field is edited directly.
	 */
	private void updateScreen() {
		switch (myTransaction.PayType.get()) {
		case PaymentType.CREDIT:
			// A swiped good card shows its card info; otherwise the stored PAN is shown masked.
			if (myTransaction.CardData.isSwiped() && myTransaction.CardData.isCardGood()) {
				paydetail_creditcard_cardnum_value_textview.setText(myTransaction.CardData.getCardInfo());
			} else {
				paydetail_creditcard_cardnum_value_textview
						.setText(ePNStringUtils.maskPAN(myTransaction.CardData.getPan().toString(), 19));
			}
			if (myTransaction.CardData.getExpMM().length() > 0) {
				paydetail_creditcard_expire_value_textview
						.setText(myTransaction.CardData.getExpMM() + "/"
								+ myTransaction.CardData.getExpYY());
			} else {
				paydetail_creditcard_expire_value_textview.setText("");
			}
			paydetail_creditcard_cvv2_value_textview
					.setText(myTransaction.CVV2);
			paydetail_creditcard_streetnum_value_textview
					.setText(myTransaction.BillingAddr.Address1);
			paydetail_creditcard_zip_value_textview
					.setText(myTransaction.BillingAddr.Zip);			
			break;
		case PaymentType.CHECK:
			paydetail_check_routingnum_value_textview
					.setText(myTransaction.Check.Routing);

			// After nine or more routing characters in the focused field, a good number moves
			// focus to the account field and a bad one raises a toast.
			if (paydetail_check_routingnum_value_textview.hasFocus()
					&& paydetail_check_routingnum_value_textview.getText().length() >= 9) {
				if (myTransaction.Check.isRoutingGood()) {
					paydetail_check_account_number_value_textview
							.requestFocus();
				} else {
					toastMsg("Invalid Routing Number");
				}
			}

			paydetail_check_account_number_value_textview
					.setText(myTransaction.Check.Account);
			paydetail_check_check_number_value_textview
					.setText(myTransaction.Check.CheckNum);

			break;
		case PaymentType.CASH:
			break;
		}
	}

	/**
	 * True only when focus is on one of the nine entry fields, which makes it safe to cast the
	 * focused view to TextView.
	 */
	private boolean isKeypadable() {
		View currentView = curActivity.getCurrentFocus();
		return (currentView == paydetail_creditcard_cardnum_value_textview
				|| currentView == paydetail_creditcard_expire_value_textview
				|| currentView == paydetail_creditcard_zip_value_textview
				|| currentView == paydetail_creditcard_cvv2_value_textview
				|| currentView == paydetail_creditcard_streetnum_value_textview
				|| currentView == paydetail_check_routingnum_value_textview
				|| currentView == paydetail_check_account_number_value_textview
				|| currentView == paydetail_check_check_number_value_textview || currentView == paydetail_cash_tender_value_textview);
	}

	/**
	 * Lets the host activity refresh the fields after it changes the transaction.
	 */
	public void updateScreenFromParent() {
		updateScreen();
	}

	/**
	 * The configured "none" name is ignored. Other swipers show a connected status and the swipe
	 * button, except the one matching R.string.imagpro, which instead shows its ready text after
	 * the delay in TimerTask.
	 */
	public void onSwiperConnected(String swiperName) {
		if (!swiperName.equalsIgnoreCase(resources.getString(R.string.printer_brand_none))) {
			paydetail_swipestatus_textview.setText(swiperName + " Connected");

			if (!swiperName.equalsIgnoreCase(resources.getString(R.string.imagpro))) {
				swipeBtn.setVisibility(View.VISIBLE);
			}
			else if (swiperName.equalsIgnoreCase(getString(R.string.imagpro))) {
				new TimerTask().execute();
			}
		}
	}

	/**
	 * Takes 0 to 255 alpha values: 255 for enabled and 64 for dimmed.
	 */
	public void enable_buttons(boolean bval) {
		paydetail_addinfo_button.setEnabled(bval);
		paydetail_back_button.setEnabled(bval);
		paydetail_next_button.setEnabled(bval);

		if (bval) {
			paydetail_addinfo_button.setAlpha(255);
			paydetail_back_button.setAlpha(255);
			paydetail_next_button.setAlpha(255);
		}
		else {
			paydetail_addinfo_button.setAlpha(64);
			paydetail_back_button.setAlpha(64);
			paydetail_next_button.setAlpha(64);
		}
	}

	/**
	 * For that device class only next stays usable and visible; add-info, back and cancel are
	 * disabled and half transparent.
	 */
	private void disableButtonsForMP200() {		
		paydetail_addinfo_button.setEnabled(false);
		paydetail_back_button.setEnabled(false);

		paydetail_addinfo_button.setAlpha(.5f);
		paydetail_back_button.setAlpha(.5f);

		paydetail_cancel_button.setEnabled(false);
		paydetail_cancel_button.setAlpha(.5f);

		paydetail_next_button.setEnabled(true);
		paydetail_next_button.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the swipe button so no swipe can be requested while disconnected.
	 */
	public void onSwiperDisconnected() {
		paydetail_swipestatus_textview
		.setText(resources.getString(R.string.swiper_disconnected));

		paydetail_swipestatus_textview.setTextColor(resources.getColor(R.color.totalblue));

		swipeBtn.setVisibility(View.GONE);
	}

	/**
	 * Marks a pay type chosen and the card swiped, shows the card info and locks the card field
	 * against keyed input before switching to the swiped layout.
	 */
	public void onSwipeReceived(String cardInfo) {
		disableSwipeBtn();

	    bPayTypeSelected = true;
	    myTransaction.isSwiped = true;
		/*
		 * showing the swiped card info
		 */
		paydetail_creditcard_cardnum_value_textview.setText(cardInfo);
		/*
		 * disables card input
		 */
		paydetail_creditcard_cardnum_value_textview.setFocusable(false);
		setSwipedLayout();
	}

	/**
	 * Forces credit, hides expiry and CVV2 because the swipe supplies them, and re-renders; the
	 * button state then depends first on the device class, matched exactly so subclasses do not
	 * count, then on whether the card is good.
	 */
	public void setSwipedLayout() {
		hideKeypad();
		myTransaction.PayType.set(PaymentType.CREDIT);
		View view = super.getView();
		view.findViewById(R.id.paydetail_default_payment_view).setVisibility(View.GONE);
		view.findViewById(R.id.paydetail_creditcard_pane).setVisibility(View.VISIBLE);
		toggleExpCVV2Views(false);
		updateScreen();

		if (BluetoothService.getInstance().getDevice() != null &&
				BluetoothService.getInstance().getDevice().getClass() == CastlesMP200.class) {			
			disableButtonsForMP200();
		}
		else if (myTransaction.CardData.isCardGood()) {		
			enable_buttons(true);

			paydetail_next_button.setVisibility(View.VISIBLE);
		} else {
			enable_buttons(false);
		}
	}

	/**
	 * Clears the swiped flag, returns to the default picker with the card pane invisible, restores
	 * expiry and CVV2, and hides next.
	 */
	public void setNonSwipedLayout() {
		myTransaction.isSwiped = false;
		View view = super.getView();
		view.findViewById(R.id.paydetail_default_payment_view).setVisibility(View.VISIBLE);
		view.findViewById(R.id.paydetail_creditcard_pane).setVisibility(View.INVISIBLE);
		toggleExpCVV2Views(true);
		paydetail_next_button.setVisibility(View.GONE);
	}

	/**
	 * Expiry and CVV2 always share one visibility; INVISIBLE keeps their space in the layout.
	 */
	public void toggleExpCVV2Views(boolean vis) {
		if (vis) {
			paydetail_creditcard_expire_value_textview.setVisibility(View.VISIBLE);
			paydetail_creditcard_cvv2_value_textview.setVisibility(View.VISIBLE);
		} else {
			paydetail_creditcard_expire_value_textview.setVisibility(View.INVISIBLE);
			paydetail_creditcard_cvv2_value_textview.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the ready text in green and re-enables the navigation buttons.
	 */
	public void setSwipeTextReady() {
		paydetail_swipestatus_textview.setText(resources.getString(R.string.imagpro) + " " + resources.getString(R.string.swiper_text_ready));
		paydetail_swipestatus_textview.setTextColor(resources.getColor(R.color.jasongreen));
		enable_buttons(true);
	}
	
	/**
	 * Reacts only to the card field losing focus: a good card shows its card info with the normal
	 * border, while a PAN at full length that is still not good gets a red border and a toast;
	 * shorter PANs are left alone.
	 */
	@Override
	public void onFocusChange(View view, boolean focused) {
		switch (view.getId()) {
		case R.id.paydetail_creditcard_cardnum_value_textview:
			if (!focused) {
				if (myTransaction.CardData.isCardGood()) {
					paydetail_creditcard_cardnum_value_textview
						.setText(myTransaction.CardData.getCardInfo());
					paydetail_creditcard_cardnum_value_textview
					    .setBackgroundDrawable(resources.getDrawable(R.drawable.entry_box));
				}
				else if (myTransaction.CardData.getPan().length() == SerialCardData.PAN_MAX_LENGTH) {
					paydetail_creditcard_cardnum_value_textview
				    	.setBackgroundDrawable(resources.getDrawable(R.drawable.entry_box_red_border));
					toastMsg("Invalid Card Number");
				}
			}
			break;
		}
	}
	
	// Waits two seconds before showing the swiper as ready
	@SuppressWarnings("deprecation")
	private class TimerTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Sleeps on the background thread; an interruption is only logged, and the ready text
		 * still follows.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	          
			return null;
		}
		
		/**
		 * Runs on the UI thread once the sleep ends, so it may update the views.
		 */
		@Override
		protected void onPostExecute(Void result) {
			setSwipeTextReady();
		  }
	}

	public void continueEMVTransaction() {
		
	}

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that builds the
	 * fragment; it is passed to the printer status task, and every message other than
	 * PRINTER_CONNECTED_MSG is ignored.
	 */
	final private Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PrinterBase.PRINTER_CONNECTED_MSG:
				Toast.makeText(getActivity(), "Powa Connected",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
}
