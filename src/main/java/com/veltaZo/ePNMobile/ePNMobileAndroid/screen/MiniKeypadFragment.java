/*
 * Shows a keypad of digits 0 to 9, a clear key and one last key, and forwards every click,
 * unchanged, to the host activity. The host must implement OnKeypadListener, or onAttach throws.
 * It tells keys apart by the clicked view's id. The last key's label is chosen only while the view
 * is created, so setType has to be called before onCreateView for it to apply.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class MiniKeypadFragment extends Fragment
	implements View.OnClickListener
{
	private Button keypad_0;
	private Button keypad_1;
	private Button keypad_2;
	private Button keypad_3;
	private Button keypad_4;
	private Button keypad_5;
	private Button keypad_6;
	private Button keypad_7;
	private Button keypad_8;
	private Button keypad_9;
	private Button keypad_clear;
	private Button keypad_done_or_backspace;
	
	public static final String MINIKEYPAD_FRAGMENT_TAG = "MiniKeypad_Fragment_Tag";

	public OnKeypadListener keypadListener;
	
	/**
	 * The default DONE_TYPE keeps the label defined in the layout.
	 */
	private KeyPadType type = KeyPadType.DONE_TYPE;
	public enum KeyPadType {DONE_TYPE,
							BACKSPACE_TYPE}

	public interface OnKeypadListener
	{
	    public void keypadClicked(View view);
	}
	
	public MiniKeypadFragment()
	{
		// Required empty public constructor
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A host that does not implement the interface fails here, with a message that names
			// the activity.
			keypadListener = (OnKeypadListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnKeypadListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout container from XML
		View view = inflater.inflate(R.layout.minikeypad, container, false);
		keypad_0 = (Button) view.findViewById(R.id.keypad_0);
		keypad_0.setOnClickListener(this);
		keypad_1 = (Button) view.findViewById(R.id.keypad_1);
		keypad_1.setOnClickListener(this);
		keypad_2 = (Button) view.findViewById(R.id.keypad_2);
		keypad_2.setOnClickListener(this);
		keypad_3 = (Button) view.findViewById(R.id.keypad_3);
		keypad_3.setOnClickListener(this);
		keypad_4 = (Button) view.findViewById(R.id.keypad_4);
		keypad_4.setOnClickListener(this);
		keypad_5 = (Button) view.findViewById(R.id.keypad_5);
		keypad_5.setOnClickListener(this);
		keypad_6 = (Button) view.findViewById(R.id.keypad_6);
		keypad_6.setOnClickListener(this);
		keypad_7 = (Button) view.findViewById(R.id.keypad_7);
		keypad_7.setOnClickListener(this);
		keypad_8 = (Button) view.findViewById(R.id.keypad_8);
		keypad_8.setOnClickListener(this);
		keypad_9 = (Button) view.findViewById(R.id.keypad_9);
		keypad_9.setOnClickListener(this);
		keypad_clear = (Button) view.findViewById(R.id.keypad_clear);
		keypad_clear.setOnClickListener(this);
		keypad_done_or_backspace = (Button) view.findViewById(R.id.keypad_done_or_backspace);
		// Only BACKSPACE_TYPE relabels the key, to "<"; its id stays keypad_done_or_backspace in
		// both modes.
		if(type == KeyPadType.BACKSPACE_TYPE)
			keypad_done_or_backspace.setText("<");
		keypad_done_or_backspace.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onClick(View v)
	{
		// The clicked view itself is passed on, so the listener reads getId() to tell which key
		// was pressed.
		keypadListener.keypadClicked(v);
		
	}
	
	/**
	 * Changing the type after the view exists does not relabel the key.
	 */
	public void setType(KeyPadType i_type)
	{
		type = i_type;
	}
	
	public KeyPadType getType()
	{
		return type;
	}
}
