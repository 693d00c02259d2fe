/*
 * Stand-in for the script framework's context (the framework is not here): the activity that a
 * module is created for.
 */
package org.appcelerator.titanium;

import android.app.Activity;

public class TiContext
{
	private final Activity activity;

	public TiContext(Activity activity)
	{
		this.activity = activity;
	}

	public Activity getActivity()
	{
		return activity;
	}
}
