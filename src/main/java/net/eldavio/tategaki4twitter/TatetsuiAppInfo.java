/*
 * Gives Titanium the application's fixed identity through getters that return constants. On
 * construction it also writes three settings into both the system and app property stores of the
 * given application. The getters keep no state, so they can be called in any order and always
 * return the same values.
 */
package net.eldavio.tategaki4twitter;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiProperties;

public final class TatetsuiAppInfo implements ITiAppInfo
{
    private static final String LCAT = "AppInfo";



    public TatetsuiAppInfo(TiApplication app)
    {
        TiProperties systemProperties = app.getSystemProperties();
        TiProperties appProperties = app.getAppProperties();

        // Each key goes into both stores, so a lookup in either one finds the same value.
        systemProperties.setString("ti.ui.defaultunit", "system");
        appProperties.setString("ti.ui.defaultunit", "system");

        systemProperties.setBool("ti.android.bug2373.finishfalseroot", true);
        appProperties.setBool("ti.android.bug2373.finishfalseroot", true);

        systemProperties.setString("ti.deploytype", "production");
        appProperties.setString("ti.deploytype", "production");
    }

    public String getId() {
        return "net.eldavio.tategaki4twitter";
    }

    public String getName() {
        return "tatetsui";
    }

    public String getVersion() {
        return "1.4";
    }

    public String getPublisher() {
        return "exampledev";
    }

    public String getUrl() {
        return "http://exampledev.example";
    }

    public String getCopyright() {
        return "2013 by exampledev";
    }

    public String getDescription() {
        return "not specified";
    }

    public String getIcon() {
        return "appicon.png";
    }

    public boolean isAnalyticsEnabled() {
        return false;
    }

    public String getGUID() {
        return "YOUR_APP_GUID";
    }

    /**
     * Both display flags return false, so neither fullscreen nor a hidden navigation bar is
     * requested.
     */
    public boolean isFullscreen() {
    return false;
    }

    public boolean isNavBarHidden() {
    return false;
    }
}
