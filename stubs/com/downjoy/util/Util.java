/*
 * Stand-in for the Downjoy SDK's Util (the platform itself is not rebuilt here).
 */
package com.downjoy.util;

import android.app.AlertDialog;
import android.content.Context;

public class Util {

	public static void alert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
