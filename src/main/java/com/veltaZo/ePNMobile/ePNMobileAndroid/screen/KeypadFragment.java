/*
 * Shows a phone keypad with ten digit buttons and two image buttons, and forwards every click
 * unchanged to the host activity, which must implement OnKeypadListener. The KeyPadType chosen
 * with setType decides the icons of the two image buttons when the view is built. BACKSPACE_TYPE
 * swaps in clear and backspace icons and tags them, and ADD_TYPE keeps the layout's own icons. So
 * setType must be called before onCreateView for the type to show.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.listeners.OnKeypadListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class KeypadFragment extends Fragment implements OnClickListener {


	/*
	 * 
	 * Variables
	 */

	private Button keypad_1;
	private Button keypad_2;
	private Button keypad_3;
	private Button keypad_4;
	private Button keypad_5;
	private Button keypad_6;
	private Button keypad_7;
	private Button keypad_8;
	private Button keypad_9;
	private Button keypad_0;
	/**
	 * In BACKSPACE_TYPE these two show the clear and backspace icons; in ADD_TYPE they keep the
	 * layout's icons.
	 */
	private ImageButton keypad_add_or_clear;
	private ImageButton keypad_done_or_backspace;
	public OnKeypadListener keypadListener;
	public static final String KEYPAD_FRAGMENT_TAG = "Keypad_Fragment_Tag";
	public enum KeyPadType {
		ADD_TYPE, BACKSPACE_TYPE ;
	}

	/**
	 * ADD_TYPE unless setType changes it before the view is created.
	 */
	private KeyPadType type = KeyPadType.ADD_TYPE;

	/*
	 * 
	 * Methods
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here on attach instead of on the
			// first click.
			keypadListener = (OnKeypadListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnKeypadListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View keypadView = inflater.inflate(R.layout.keypad_phone, container,
				false);
		// Set Listeners
		keypad_0 = (Button) keypadView.findViewById(R.id.keypad_0);
		keypad_0.setOnClickListener(this);
		keypad_1 = (Button) keypadView.findViewById(R.id.keypad_1);
		keypad_1.setOnClickListener(this);
		keypad_2 = (Button) keypadView.findViewById(R.id.keypad_2);
		keypad_2.setOnClickListener(this);
		keypad_3 = (Button) keypadView.findViewById(R.id.keypad_3);
		keypad_3.setOnClickListener(this);
		keypad_4 = (Button) keypadView.findViewById(R.id.keypad_4);
		keypad_4.setOnClickListener(this);
		keypad_5 = (Button) keypadView.findViewById(R.id.keypad_5);
		keypad_5.setOnClickListener(this);
		keypad_6 = (Button) keypadView.findViewById(R.id.keypad_6);
		keypad_6.setOnClickListener(this);
		keypad_7 = (Button) keypadView.findViewById(R.id.keypad_7);
		keypad_7.setOnClickListener(this);
		keypad_8 = (Button) keypadView.findViewById(R.id.keypad_8);
		keypad_8.setOnClickListener(this);
		keypad_9 = (Button) keypadView.findViewById(R.id.keypad_9);
		keypad_9.setOnClickListener(this);
		keypad_add_or_clear = (ImageButton) keypadView
				.findViewById(R.id.keypad_add_or_clear);
		keypad_add_or_clear.setOnClickListener(this);
		keypad_done_or_backspace = (ImageButton) keypadView
				.findViewById(R.id.keypad_done_or_backspace);
		keypad_done_or_backspace.setOnClickListener(this);

		//Tags record which drawable each button currently shows
		if (getType() == KeyPadType.BACKSPACE_TYPE) {

			// Only in BACKSPACE_TYPE; in ADD_TYPE no tags are set. The type is read once here, so
			// a later setType does not change a view that already exists.
			keypad_add_or_clear.setImageResource(R.drawable.clear);
			keypad_add_or_clear.setTag(R.drawable.clear);
			keypad_done_or_backspace
					.setImageResource(R.drawable.backspace);
			keypad_done_or_backspace
					.setTag(R.drawable.backspace);
		}
		return keypadView;

	}

	public void onClick(View v) {
		// Passes the clicked view itself; the listener tells the keys apart by the view, for
		// example its id or tag.
		keypadListener.keypadClicked(v);
	}

	/**
	 * 
	 * @param type
	 * KeyPadType Either BackSpace or Add
	 */
	public void setType(KeyPadType type) {
		// Takes effect the next time onCreateView builds the keypad.
		this.type = type;
	}

	/**
	 * 
	 * @return type of KeyPad
	 * Either BackSpace or Add
	 */
	public KeyPadType getType() {
		return this.type;
	}

}
