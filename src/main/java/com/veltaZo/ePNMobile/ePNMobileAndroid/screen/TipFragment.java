/*
 * Lets the user set a tip on the shared Transaction, either by picking a percentage button or by
 * typing digits that the host activity routes into doKeypad, and reports back through
 * TipFragmentListener. The displayed total starts as Amount plus Tax and adds the tip only when a
 * percentage is applied. Continue parses the tip field into myXact.Tip and then notifies the host,
 * while cancel finishes the activity. The host activity must implement TipFragmentListener, which
 * onAttach enforces, and a keypad fragment is placed into this layout while the view is created.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.MoneyUtils;
import com.veltaZo.ePNMobile.base.util.NumberUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

public class TipFragment extends AndroidFragment implements
		View.OnClickListener, View.OnTouchListener {

	public static final String TIP_FRAGMENT_TAG = "Tip_Fragment_Tag";
	private TipFragmentListener tipFragmentListener;
	private Button btn_tip_10perc, btn_tip_15perc, btn_tip_20perc;
	private ImageButton ibtn_cancel, ibtn_continue;
	private TextView tv_total, et_tip;
	private BigDecimal bdTen, bdFifteen, bdTwenty;

	/**
	 * Shared transaction fetched when the fragment is constructed: Amount and Tax are read for
	 * every total, and only the continue button writes Tip.
	 */
	private Transaction myXact = Transaction.getTransaction();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast when the host cannot receive the tip, rethrowing with the activity's name
			// in the message.
			tipFragmentListener = (TipFragmentListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement TipFragmentListener");
		}
	}

	public interface TipFragmentListener {

		public void onTipRecieved();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Landscape is requested before the base onCreate runs; the keypad below is also built for
		// landscape.
		forceOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstancestate) {
		View rootView = inflater.inflate(R.layout.tip_fragment, container,
				false);

		// Percentage constants that onClick passes to applyTip; they are rebuilt each time the
		// view is created.
		bdTen = BigDecimal.TEN;
		bdFifteen = new BigDecimal(15);
		bdTwenty = new BigDecimal(20);

		tv_total = (TextView) rootView.findViewById(R.id.tv_tip_frag_total_value);

		et_tip = (TextView) rootView.findViewById(R.id.et_tip_frag_tip_value);

		btn_tip_10perc = (Button) rootView.findViewById(R.id.btn_tip_10per);
		btn_tip_15perc = (Button) rootView.findViewById(R.id.btn_tip_15per);
		btn_tip_20perc = (Button) rootView.findViewById(R.id.btn_tip_20per);

		ibtn_cancel = (ImageButton) rootView.findViewById(R.id.ibtn_tip_frag_cancel);
		ibtn_continue = (ImageButton) rootView.findViewById(R.id.ibtn_tip_frag_continue);

		btn_tip_10perc.setOnClickListener(this);
		btn_tip_15perc.setOnClickListener(this);
		btn_tip_20perc.setOnClickListener(this);
		ibtn_cancel.setOnClickListener(this);
		ibtn_continue.setOnClickListener(this);

		// The initial total leaves the tip out.
		tv_total.setText(MoneyUtils.bDtoString(myXact.Amount.add(myXact.Tax)));

		et_tip.setOnTouchListener(this);
		// Focus matters because doKeypad edits only the view that currently has focus and rejects
		// any other with a toast.
		et_tip.requestFocus();
		
		FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
		
		// The keypad goes in its own transaction on the back stack, into the holder inside the
		// view just inflated.
		getKeypad(fragTrans, R.id.tipfrag_keypad_holder, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).addToBackStack(null).commit();

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_tip_10per:
			applyTip(bdTen);
			break;
		case R.id.btn_tip_15per:

			applyTip(bdFifteen);
			break;
		case R.id.btn_tip_20per:

			applyTip(bdTwenty);

			break;
		case R.id.ibtn_tip_frag_cancel:
			getActivity().finish();
			break;
		case R.id.ibtn_tip_frag_continue:
			String temp = et_tip.getText().toString();

			// An empty field means no tip. Otherwise the cleaned text is parsed, and if it is not
			// a valid decimal the BigDecimal constructor throws NumberFormatException.
			if (temp == null || temp.isEmpty()) {
				myXact.Tip = BigDecimal.ZERO;
			} else {

				myXact.Tip = new BigDecimal(MoneyUtils.bDStringCleaner(temp));

			}
			
			// Called only after Tip is stored, so the host reads the new value.
			tipFragmentListener.onTipRecieved();
			break;

		}
	}

	/**
	 * The tip is (Amount + Tax) times the percentage divided by myXact.iOneHundered. If that holds
	 * 100 with Amount 40.00, Tax 3.00 and 15%, the tip is 43.00 × 0.15 = 6.45 and the total shows
	 * 49.45. Dividing 10, 15 or 20 by 100 terminates, so divide needs no rounding here.
	 */
	public void applyTip(BigDecimal bdTipPercentage) {
		BigDecimal bdTipAmount = myXact.Amount.add(myXact.Tax);

		bdTipAmount = bdTipAmount
				.multiply(bdTipPercentage.divide(myXact.iOneHundered));

		// The formatted tip is written into the field that continue later cleans and parses.
		et_tip.setText(MoneyUtils.bDtoString(bdTipAmount));
		tv_total.setText(MoneyUtils.bDtoString(myXact.Amount.add(myXact.Tax)
				.add(bdTipAmount)));

	}
	
	/**
	 * Invoked by the host with the pressed keypad key. The focused view is compared by reference,
	 * so key presses only ever change et_tip.
	 */
	public void doKeypad(View v) {
		TextView tv = (TextView) getActivity().getCurrentFocus();
		
		if(tv != et_tip){
			toastMsg("No field selected");
			return;

		}

		switch (v.getId()) {

		case R.id.keypad_add_or_clear:

			tv.setText("");
			break;

		case R.id.keypad_done_or_backspace:
			if (tv.getText().length() > 0) {
				tv.setText(NumberUtils
						.toAmountString(NumberUtils.toDollars(tv
								.getText().subSequence(0, tv
										.getText().length() - 1))));

			}
			break;

		default:

			CharSequence currentFieldValue = MoneyUtils
					.bDStringCleaner(tv.getText().toString());
			
			if (currentFieldValue.length()>8){
				Toast.makeText(getActivity(), "Amount too large", Toast.LENGTH_SHORT).show();
				return;
			}

			currentFieldValue = currentFieldValue
					+ ((Button) v).getText().toString();

			tv.setText(NumberUtils.toAmountString(NumberUtils
					.toDollars(currentFieldValue)));

		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.et_tip_frag_tip_value:
            	// Touching the field discards any tip shown and resets the total to Amount plus
            	// Tax. Returning false leaves the event unconsumed, so the view still handles the
            	// touch normally.
            	et_tip.setText("");
        		tv_total.setText(MoneyUtils.bDtoString(myXact.Amount.add(myXact.Tax)));
                break;

        }
        return false;
	}

}
