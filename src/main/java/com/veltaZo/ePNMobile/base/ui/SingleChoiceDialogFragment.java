/*
 * Dialog fragment that shows a titled list and reports the tapped position to its host activity.
 * getInstance stores the title and items in the argument bundle, onAttach binds the host as the
 * listener, and onCreateDialog reads the bundle back to build the AlertDialog.
 */
package com.veltaZo.ePNMobile.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SingleChoiceDialogFragment extends DialogFragment
{
	public static interface OnSingleChoiceListener
	{
		public abstract void singleChoiceSelected(int index);
	}

	public OnSingleChoiceListener singleChoiceListener;

	/**
	 * Keeping the title and items in the arguments rather than in fields lets them come back when
	 * the system recreates the fragment.
	 */
	public static SingleChoiceDialogFragment getInstance(CharSequence title, CharSequence[] items)
	{
		SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();

		Bundle args = new Bundle();
		args.putCharSequence("title", title);
		args.putCharSequenceArray("items", items);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A failing cast is rethrown with the activity named, so a host that lacks the
			// interface fails at attach time rather than on the first tap.
			singleChoiceListener = (OnSingleChoiceListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnSingleChoiceListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		CharSequence title = getArguments().getCharSequence("title");
		CharSequence[] items = getArguments().getCharSequenceArray("items");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(title);

		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the zero-based position in items, so tapping the second entry passes 1.
				singleChoiceListener.singleChoiceSelected(which);
			}
		});

		return builder.create();
	}
}
