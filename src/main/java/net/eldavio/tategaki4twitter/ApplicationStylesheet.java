/*
 * Gives the application a stylesheet that adds nothing to Titanium's base.
 */
package net.eldavio.tategaki4twitter;

import org.appcelerator.titanium.TiStylesheet;

public final class ApplicationStylesheet extends TiStylesheet
{
	public ApplicationStylesheet()
	{
		super();
	}
}
