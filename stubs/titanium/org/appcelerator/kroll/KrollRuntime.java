/*
 * Stand-in for the script framework's runtime (the framework is not here, and no script engine
 * runs): init records the runtime and the application context it was started with.
 */
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime
{
	private static KrollRuntime instance;
	private Context context;

	public static void init(Context context, KrollRuntime runtime)
	{
		runtime.context = context;
		instance = runtime;
	}

	public static KrollRuntime getInstance()
	{
		return instance;
	}

	public Context getContext()
	{
		return context;
	}
}
