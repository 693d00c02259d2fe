/*
 * Starts the Titanium application. It builds and posts the app info, installs asset decryption,
 * creates a V8 runtime with the Helpshift bootstrap registered, and starts Kroll with it. It then
 * sets the stylesheet, runs Helpshift's startup hook and records that module's metadata. The
 * external module is added to the runtime before KrollRuntime.init receives it.
 */
package net.eldavio.tategaki4twitter;

import android.util.Log;

import com.helpshift.android.AndroidBootstrap;
import com.helpshift.android.AndroidModule;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class TatetsuiApplication extends TiApplication {

    private static final String TAG = "TatetsuiApplication";

    public TatetsuiApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    appInfo = new TatetsuiAppInfo(this);
    postAppInfo();

    KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
    V8Runtime v8Runtime = new V8Runtime();

    v8Runtime.addExternalModule("com.helpshift.android", AndroidBootstrap.class);

    KrollRuntime.init(this, v8Runtime);

    stylesheet = new ApplicationStylesheet();

        postOnCreate();

    // A failure in the module hook is logged and swallowed, so application startup still
    // completes.
    try {
    AndroidModule.onAppCreate(this);
    } catch (Exception ex) {
    Log.e(TAG, "Error running onAppCreate method \"onAppCreate\" for module com.helpshift.android: " + ex.getMessage(), ex);
    }

        KrollModule.addCustomModuleInfo(new KrollModuleInfo("android", "com.helpshift.android", "a06e2cbc-fc45-4f8c-9229-cf98da8c413d", "0.1", "My module", "Your Name", "Specify your license", "Copyright (c) 2013 by Your Company"));
    }

    /**
     * Does nothing, so no check of custom modules runs for the root activity.
     */
    public void verifyCustomModules(TiRootActivity rootActivity) {
    }
}
