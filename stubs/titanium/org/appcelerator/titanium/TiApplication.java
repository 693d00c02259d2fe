/*
 * Stand-in for the script framework's application class (the framework is not here, and no
 * script engine runs). It keeps the two property stores, the app info and the stylesheet that the
 * application sets, and leaves verifyCustomModules to the application, which the root activity
 * calls at launch.
 */
package org.appcelerator.titanium;

import android.app.Application;

import org.appcelerator.kroll.common.Log;

public abstract class TiApplication extends Application
{
	private static final String TAG = "TiApplication";

	protected ITiAppInfo appInfo;
	protected TiStylesheet stylesheet;

	private final TiProperties systemProperties = new TiProperties();
	private final TiProperties appProperties = new TiProperties();

	public TiProperties getSystemProperties()
	{
		return systemProperties;
	}

	public TiProperties getAppProperties()
	{
		return appProperties;
	}

	public ITiAppInfo getAppInfo()
	{
		return appInfo;
	}

	public TiStylesheet getStylesheet()
	{
		return stylesheet;
	}

	protected void postAppInfo()
	{
		Log.d(TAG, "App info: " + appInfo.getId() + " " + appInfo.getVersion());
	}

	protected void postOnCreate()
	{
		Log.d(TAG, appInfo.getName() + " created");
	}

	public abstract void verifyCustomModules(TiRootActivity rootActivity);
}
