/*
 * Keeps at most one progress dialog open, and shows one-button alerts.
 */
package com.ixnevio.sdk.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogManager {

	/**
	 * The open progress dialog, or null once it has been dismissed.
	 */
	private static ProgressDialog progressDialog;

	public static synchronized void showProgress(Context context, String title,
			String message, boolean indeterminate, boolean cancelable) {
		// Closes any earlier progress first, so two never stack.
		dismiss();
		progressDialog = ProgressDialog.show(context, title, message,
				indeterminate, cancelable);
	}

	// 可在任何线程中调用
	public static synchronized void dismiss() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void showDialog(Context context, String title,
			String message, int icon) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(title);
		ab.setMessage(message);
		// An icon of 0 means none.
		if (icon != 0) {
			ab.setIcon(icon);
		}
		ab.setPositiveButton("确定", null);
		ab.show();
	}
}
