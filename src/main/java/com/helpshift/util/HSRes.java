package com.helpshift.util;

import android.content.Context;

/**
 * Finds the app's resources by name, so that the library needs no R class of its own.
 */
public class HSRes {
	public static int getId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getString(Context context, String name) {
		return context.getString(getId(context, "string", name));
	}

	public static String getQuantityString(Context context, String name, int count, Object... args) {
		return context.getResources().getQuantityString(getId(context, "plurals", name), count, args);
	}
}
