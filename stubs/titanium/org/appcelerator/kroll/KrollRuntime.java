/*
 * Stand-in for the script framework's runtime (the framework is not here, and no script engine
 * runs): init records the runtime that the application starts.
 */
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime
{
	private static KrollRuntime instance;

	public static void init(Context context, KrollRuntime runtime)
	{
		instance = runtime;
	}

	public static KrollRuntime getInstance()
	{
		return instance;
	}
}
