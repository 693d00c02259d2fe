/*
 * Drives the support flow end to end under Robolectric. It starts a SupportServer on localhost,
 * launches the app's launcher activity, and installs the support module against that server before
 * opening the support screen. It then builds the screen that was started, waits for its list to
 * fill, and prints each row's text, noting whether any issue row was listed. The server is stopped
 * in the finally block whatever happens.
 */
package net.eldavio.tategaki4twitter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.HelpshiftActivity;
import com.helpshift.android.AndroidModule;

import java.time.Duration;
import java.util.HashMap;

import org.appcelerator.titanium.TiContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import supportserver.SupportServer;

/**
 * The README's example: the app starts under Robolectric, and the script's part is played here.
 * It installs the support module for the server stand-in on localhost, opens the support screen
 * and prints what that screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        SupportServer server = new SupportServer("tatetsui-app", "example-key", SupportServer.defaultData());
        // Port 0 lets the system pick a free port. The address it returns is what install receives
        // as the support domain, so every request goes to this local server.
        String address = server.start(0);
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() takes the activity through create, start and resume, so root is a live
            // activity that the module's context can use.
            TatetsuiActivity root = Robolectric.buildActivity(TatetsuiActivity.class, launcher).setup().get();

            AndroidModule module = new AndroidModule(new TiContext(root));
            module.install("tatetsui-app", address, "example-key");
            module.showSupport();

            // Under Robolectric, starting an activity only records its intent. The shadow hands
            // that intent back so the support screen can be built from it here.
            Intent started = shadowOf(root).getNextStartedActivity();
            HelpshiftActivity support = Robolectric.buildActivity(HelpshiftActivity.class, started).setup().get();
            ListView list = support.findViewById(support.getResources()
                    .getIdentifier("hs_mainList", "id", support.getPackageName()));
            // The list is filled by a request answered on another thread. Each round advances the
            // main looper's clock 100 ms and sleeps 20 ms of real time, and the loop gives up
            // after 100 rounds even if the list is still empty.
            for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("Support screen for " + address + ":");
            boolean issues = false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter item is read as a HashMap keyed by "type". Any type beginning with
                // "issues" counts as an issue row.
                String type = (String) ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("type");
                issues |= type.startsWith("issues");
                View row = list.getAdapter().getView(i, null, list);
                TextView text = row.findViewById(52);
                // Rows of type "stub", and rows whose view has no child with id 52, are not
                // printed.
                if (text != null && !type.equals("stub")) {
                    System.out.println("  " + type + ": " + text.getText());
                }
            }
            // When issue rows were listed this prints an empty line; otherwise it prints the note.
            System.out.println(issues ? "" : "  (no issues filed from this device yet)");
        } finally {
            server.stop();
        }
    }
}
