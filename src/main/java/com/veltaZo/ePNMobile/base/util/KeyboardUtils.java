package com.veltaZo.ePNMobile.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Tracks whether the soft keyboard is showing on the last activity given to
 * keyboardVisibleListener, and toggles it.
 */
public class KeyboardUtils {
	public static boolean keyboardVisible = false;
	private static InputMethodManager imm;

	/**
	 * The keyboard counts as visible while it covers more than a quarter of the window's root view.
	 */
	public static void keyboardVisibleListener(Activity activity) {
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		final View root = activity.getWindow().getDecorView().getRootView();
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				int covered = root.getHeight() - visible.bottom;
				keyboardVisible = covered > root.getHeight() / 4;
			}
		});
	}

	public static void toggleSoftKeyboard() {
		imm.toggleSoftInput(0, 0);
	}
}
