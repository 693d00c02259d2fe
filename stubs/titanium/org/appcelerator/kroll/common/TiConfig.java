/*
 * Stand-in for the script framework's build settings (the framework is not here).
 */
package org.appcelerator.kroll.common;

public class TiConfig
{
	public static boolean LOGD = true;
}
