/*
 * Writes verbose log messages under the fixed tag "cpb".
 */
package com.zalvavex.util;

import android.util.Log;

public class L {

	private static final String TAG = "cpb";

	public static void v(String text) {
		Log.v(TAG, text);
	}
}
