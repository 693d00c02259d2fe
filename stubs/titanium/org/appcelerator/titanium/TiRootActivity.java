/*
 * Stand-in for the script framework's launcher activity (the framework is not here): at launch
 * it has the application verify its custom modules, as the framework does. No script window is
 * opened, since no script engine runs.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.os.Bundle;

public class TiRootActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((TiApplication) getApplication()).verifyCustomModules(this);
	}
}
