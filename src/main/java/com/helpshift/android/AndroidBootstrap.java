/*
 * Passes Titanium's external-module bootstrap call straight to a native method with no Java-side
 * work.
 */
package com.helpshift.android;

import org.appcelerator.kroll.KrollExternalModule;

public class AndroidBootstrap implements KrollExternalModule{

		public void bootstrap (){
			nativeBootstrap();
		}
	    private native void nativeBootstrap();
	
}
