/*
 * Looks up resources of the calling app's package by type and name at runtime, not through
 * generated R constants.
 */
package com.zalvavex.util;

import android.content.Context;

public class ClassUtil {

	/** the id of a resource of the app's package, found by its type and name */
	public static int getIDfromR(Context context, String type, String name) {
		// getIdentifier gives 0 when no such resource exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getResourceString(Context context, String name) {
		// With an id of 0, getString throws Resources.NotFoundException.
		return context.getString(getIDfromR(context, "string", name));
	}
}
