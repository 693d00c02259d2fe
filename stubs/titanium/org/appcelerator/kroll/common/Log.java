/*
 * Stand-in for the script framework's logger (the framework is not here): it writes to
 * android.util.Log.
 */
package org.appcelerator.kroll.common;

public class Log
{
	public static int d(String tag, String msg)
	{
		return android.util.Log.d(tag, msg);
	}

	public static int e(String tag, String msg, Throwable t)
	{
		return android.util.Log.e(tag, msg, t);
	}
}
