package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSRes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import supportserver.SupportServer;

/**
 * Runs each test against a fresh support server stand-in on localhost, with the library installed
 * for it, and closes the screens a test opened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SupportTestBase {
    protected static final String APP_ID = "tatetsui-app";
    protected static final String API_KEY = "test-key";
    protected SupportServer server;
    protected String address;
    protected Application app;
    protected HSStorage storage;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        startServer(SupportServer.defaultData());
    }

    /** Starts the server with this data file text and installs the library for it. */
    protected void startServer(String data) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new SupportServer(APP_ID, API_KEY, data);
        address = server.start(0);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        storage = new HSStorage(app);
        storage.setInstallCredentials(API_KEY, address, APP_ID);
        JSONObject config = new JSONObject(data).getJSONObject("config");
        storage.setConfig(config);
        HSConfig.updateConfig(config);
    }

    @After
    public void closeScreensAndStopServer() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Idles the UI thread, letting fake time run on, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the screen that the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openNext(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(screen.getName())) {
            fail("expected " + screen.getSimpleName() + " to be started, got " + next);
        }
        return open(screen, next);
    }

    protected static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    protected static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(HSRes.getId(activity, "id", id));
    }

    /** The text that a list row shows in its view 52 (the row text of the library's adapters). */
    protected static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView text = row.findViewById(52);
        return text == null ? null : text.getText().toString();
    }

    /** Registers a profile for this device on the server and stores its identity. */
    protected String registerIdentity() {
        final Object[] answer = new Object[1];
        new HSApiData(app).registerProfile(handler(answer), handler(answer), "Aiko", "aiko@example.com", "device-1");
        waitFor(() -> answer[0] != null);
        String id = ((JSONObject) ((java.util.HashMap) answer[0]).get("response")).optString("id");
        storage.setIdentity(id);
        return id;
    }

    /** Files an issue for the stored identity through the data layer; gives its id. */
    protected String fileIssue(String text) throws Exception {
        Object[] filed = new Object[1];
        new HSApiData(app).createIssue(handler(filed), handler(filed), text, false);
        waitFor(() -> filed[0] != null);
        return ((JSONObject) ((java.util.HashMap<?, ?>) filed[0]).get("response")).getString("id");
    }

    /**
     * Registers this device's profile, forgets the identity, opens the screen and lets it find the
     * profile; then, before that answer is handled, moves the library to a new server that lacks
     * the profile, and waits until the screen tells that the fetch of the profile's issues failed.
     */
    protected <T extends Activity> T openAndLoseTheProfile(Class<T> screen, Intent intent) throws Exception {
        registerIdentity();
        storage.clearUserData();
        T activity;
        // The server answers under its lock, so a request made while the screen starts or handles
        // an answer waits: the screen takes one answer at a time.
        synchronized (server) {
            activity = open(screen, intent);
        }
        ListView list = view(activity, "hs_mainList");
        while (list.getAdapter().getCount() == 0) {
            awaitAnswer();
            synchronized (server) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        awaitAnswer(); // the list shows: this is the profile lookup's answer
        startServer();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Request failed (404). Please try again.", ShadowToast.getTextOfLatestToast());
        return activity;
    }

    private static void awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer arrived");
            }
            Thread.sleep(5);
        }
    }

    /** The "type" of a list row of the main, FAQ and search lists. */
    protected static String type(ListView list, int position) {
        return (String) ((java.util.HashMap<?, ?>) list.getAdapter().getItem(position)).get("type");
    }

    /** A handler on the UI thread that keeps the last msg.obj it got in answer[0]. */
    protected static android.os.Handler handler(final Object[] answer) {
        return new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                answer[0] = msg.obj == null ? "no obj" : msg.obj;
            }
        };
    }
}
