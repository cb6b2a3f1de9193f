/*
 * Logs at info level and compares the installed versionName with a server version, dot segment by
 * dot segment.
 */
package com.ixnevio.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class BaseHelper {

	public static void log(String tag, String msg) {
		// A null message is logged as the text null.
		Log.i(tag, String.valueOf(msg));
	}

	// 已安装的版本与服务器的相同或更新时为 true；各段数字按数值比较
	public static boolean checkVersion(Context context, String serverVersion) {
		String[] local;
		try {
			local = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName
					.split("\\.");
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		String[] server = serverVersion.split("\\.");
		// Missing segments count as 0, so 1.0 against 1.0.0 is equal and returns true. For 1.9
		// against 1.10, the second segment gives 9 < 10, so the result is false. A segment that is
		// not a number throws NumberFormatException.
		for (int i = 0; i < Math.max(local.length, server.length); i++) {
			int l = i < local.length ? Integer.parseInt(local[i].trim()) : 0;
			int s = i < server.length ? Integer.parseInt(server[i].trim()) : 0;
			if (l != s) {
				return l > s;
			}
		}
		return true;
	}
}
