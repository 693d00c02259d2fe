/*
 * Stand-in for the script framework's stylesheet (the framework is not here). The application
 * sets its own subclass on TiApplication; no styles are applied without a script engine.
 */
package org.appcelerator.titanium;

public class TiStylesheet
{
	public TiStylesheet()
	{
		super();
	}
}
