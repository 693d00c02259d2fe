/*
 * Checks the app's start under Robolectric. The launcher intent must resolve to the root activity,
 * which starts without finishing. The application must have set up both property stores, its app
 * info, stylesheet and asset crypt helper, and the com.helpshift.android module must be registered
 * with the V8 runtime.
 */
package net.eldavio.tategaki4twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.helpshift.android.AndroidBootstrap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiProperties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void androidCreatesTheApplicationAndLaunchesTheRootActivity() {
        // The cast holds because Robolectric creates the application class named in the manifest.
        TatetsuiApplication app = (TatetsuiApplication) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TatetsuiActivity.class.getName(), launcher.getComponent().getClassName());
        TatetsuiActivity root = Robolectric.buildActivity(TatetsuiActivity.class, launcher).setup().get();

        // Both stores must hold the same three values. The defaults passed (null and false) make a
        // missing key fail.
        for (TiProperties store : new TiProperties[] { app.getSystemProperties(), app.getAppProperties() }) {
            assertEquals("production", store.getString("ti.deploytype", null));
            assertEquals("system", store.getString("ti.ui.defaultunit", null));
            assertTrue(store.getBool("ti.android.bug2373.finishfalseroot", false));
        }
        assertTrue(app.getAppInfo() instanceof TatetsuiAppInfo);
        assertTrue(app.getStylesheet() instanceof ApplicationStylesheet);
        assertTrue(KrollAssetHelper.getAssetCrypt() instanceof AssetCryptImpl);
        V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
        assertEquals(AndroidBootstrap.class, runtime.getExternalModules().get("com.helpshift.android"));
        // The info is read from the last entry of the custom module list, so the helpshift module
        // must be the last one registered.
        KrollModuleInfo info = KrollModule.getCustomModuleInfos().get(KrollModule.getCustomModuleInfos().size() - 1);
        assertEquals("com.helpshift.android", info.getId());
        assertFalse(root.isFinishing());
    }
}
