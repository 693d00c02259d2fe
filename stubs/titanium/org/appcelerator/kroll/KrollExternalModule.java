/*
 * Stand-in for the script framework's external module contract (the framework is not here).
 */
package org.appcelerator.kroll;

public interface KrollExternalModule
{
	void bootstrap();
}
