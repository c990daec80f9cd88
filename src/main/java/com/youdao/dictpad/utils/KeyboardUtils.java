/*
 * Shows or hides the on-screen keyboard through the activity's InputMethodManager. Hiding goes by
 * the view's window token, so it acts on the window the view is attached to. Showing marks the
 * request as implicit.
 */
package com.youdao.dictpad.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

	public static void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager imManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftKeyBoard(Activity activity, View view) {
		InputMethodManager imManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
