/*
 * Stand-in for the Unity engine's UnityPlayer (the engine itself is not rebuilt here).
 * UnitySendMessage stands for delivery to the game's script: it writes what the script
 * would receive to Android's log under the tag UnitySendMessage, as
 * "<gameObject>.<method> <message>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "UnitySendMessage";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method,
			String message) {
		Log.i(TAG, gameObject + "." + method + " " + message);
	}
}
