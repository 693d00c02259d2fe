/*
 * Exercises the API client directly against the local support server: identity checks, profile
 * lookup, FAQ fetch, search and marking, issue creation, merging of new agent messages, failure
 * toasts and config updates. Every request takes a success and a failure handler. The helpers
 * send, ok and failStatus turn that pair into a blocking call whose answer can be asserted. The
 * client and the test share storage, so the tests read what the client wrote, such as marked
 * states and merged issues. The config test loads a second copy of the config class to see its
 * starting values and restores the shared maps afterwards.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Handler;

import com.helpshift.exceptions.IdentityException;
import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSErrors;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HSApiDataTest extends SupportTestBase {

    /**
     * Matches the shape of the client's request methods, so method references such as api::getFaqs
     * fit directly. Lambdas supply any extra arguments.
     */
    private interface Request {
        void send(Handler success, Handler failure) throws Exception;
    }

    /** Sends the request and answers {what the success handler got, what the failure handler got}. */
    private static Object[] send(Request request) throws Exception {
        // Separate one-slot arrays show which of the two handlers answered.
        Object[] ok = new Object[1], failed = new Object[1];
        request.send(handler(ok), handler(failed));
        waitFor(() -> ok[0] != null || failed[0] != null);
        return new Object[] { ok[0], failed[0] };
    }

    private static Object ok(Request request) throws Exception {
        Object[] answer = send(request);
        // The failure payload goes into the assertion message, so a broken request shows why it
        // failed.
        assertNull("failed: " + answer[1], answer[1]);
        return answer[0];
    }

    private static int failStatus(Request request) throws Exception {
        Object[] answer = send(request);
        assertNull("succeeded: " + answer[0], answer[0]);
        // A failure payload is a map whose "status" holds an HTTP status or a client code such as
        // NETWORK_UNAVAILABLE.
        return (Integer) ((HashMap<?, ?>) answer[1]).get("status");
    }

    private static JSONObject response(Object answer) {
        return (JSONObject) ((HashMap<?, ?>) answer).get("response");
    }

    private static ArrayList<String> ids(JSONArray items) {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // optString turns a missing id into an empty string instead of throwing.
            ids.add(items.optJSONObject(i).optString("id"));
        }
        return ids;
    }

    private static ArrayList<String> ids(Iterable<JSONObject> items) {
        JSONArray array = new JSONArray();
        // Copying into a JSONArray lets both collection shapes share one id extractor.
        items.forEach(array::put);
        return ids(array);
    }

    @Test
    public void withoutIdentityNoIssueIsFiledNorFetched() throws Exception {
        HSApiData api = new HSApiData(app);
        try {
            // Without an identity, createIssue throws at once instead of calling its failure
            // handler.
            api.createIssue(handler(new Object[1]), handler(new Object[1]), "Help", false);
            fail("createIssue without identity");
        } catch (IdentityException expected) {
        }
        // The install credentials point at a socket that is never answered. getIssues must fail
        // with "no obj", and accept timing out after one second proves no connection was made. Any
        // connection would reach fail.
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            storage.setInstallCredentials(API_KEY, "http://127.0.0.1:" + listener.getLocalPort(), APP_ID);
            Object[] answer = send(api::getIssues);
            assertNull(answer[0]);
            assertEquals("no obj", answer[1]);
            listener.setSoTimeout(1000);
            listener.accept();
            fail("getIssues without identity made a request");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void unknownDeviceHasNoProfileUntilItRegisters() throws Exception {
        HSApiData api = new HSApiData(app);
        // A device the server has not seen gets 404. After registering, the same call returns that
        // profile. Switching the device identifier makes it unknown again, so the lookup follows
        // the device id.
        assertEquals(404, failStatus(api::profileExistsP));

        String id = registerIdentity();
        JSONObject profile = response(ok(api::profileExistsP));
        assertEquals(id, profile.getString("id"));
        assertEquals("Aiko", profile.getString("name"));

        storage.setDeviceIdentifier("device-2");
        assertEquals("device-2", api.getDeviceIdentifier());
        assertEquals(404, failStatus(api::profileExistsP));
    }

    @Test
    public void unknownQuestionIs404AndKnownOneCanBeMarked() throws Exception {
        HSApiData api = new HSApiData(app);
        assertEquals(404, failStatus((ok, failed) -> api.getQuestion("9999", ok, failed)));
        JSONObject faq = (JSONObject) ok((ok, failed) -> api.getQuestion("1006", ok, failed));
        assertEquals("How do I change the font size?", faq.getString("title"));

        // Marked states read 0 when unmarked, 1 after marking helpful and -1 after unhelpful. The
        // success handler receives the flag that was sent. A failed mark for an unknown id leaves
        // the state at 0.
        assertEquals(0, api.storage.getMarkedState("22"));
        assertEquals(Boolean.TRUE, ok((ok, failed) -> api.markQuestion(ok, failed, "22", true)));
        assertEquals(1, api.storage.getMarkedState("22"));
        assertEquals(Boolean.FALSE, ok((ok, failed) -> api.markQuestion(ok, failed, "23", false)));
        assertEquals(-1, api.storage.getMarkedState("23"));
        assertEquals(404, failStatus((ok, failed) -> api.markQuestion(ok, failed, "9999", true)));
        assertEquals(0, api.storage.getMarkedState("9999"));
    }

    @Test
    public void unreachableServerFailsAsNetworkUnavailable() throws Exception {
        server.stop();
        HSApiData api = new HSApiData(app);
        // With the server stopped the connection fails, which the client reports as
        // NETWORK_UNAVAILABLE instead of an HTTP status.
        int status = failStatus(api::getFaqs);
        assertEquals(HSApiClient.NETWORK_UNAVAILABLE, status);

        Activity screen = Robolectric.setupActivity(Activity.class);
        ProgressDialog progress = ProgressDialog.show(screen, "", "Loading");
        // showFailToast dismisses the given progress dialog and toasts a message chosen by status.
        // The 404 call shows a null dialog is accepted.
        HSErrors.showFailToast(status, progress, screen);
        assertFalse(progress.isShowing());
        assertEquals("No network connection. Check it and try again.", ShadowToast.getTextOfLatestToast());
        HSErrors.showFailToast(404, null, screen);
        assertEquals("Request failed (404). Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchesTheFetchedFaqsByTitleOrBodyIgnoringCase() throws Exception {
        HSApiData api = new HSApiData(app);
        ok(api::getFaqs);
        // getFaqs keeps all nine FAQs of the default data, which localFaqSearch then searches
        // without the server. "SIDEWAYS" in capitals still matches.
        assertEquals(9, api.getAllFaqs().size());
        assertEquals(List.of("12"), ids(api.localFaqSearch("SIDEWAYS")));
        assertEquals(List.of("21", "22", "23"), ids(api.localFaqSearch("settings")));
        assertTrue(api.localFaqSearch("zebra").isEmpty());
    }

    @Test
    public void latestIssuesMergeAndCountUnseenAgentMessages() throws Exception {
        registerIdentity();
        HSApiData api = new HSApiData(app);
        String a = response(ok((ok, failed) -> api.createIssue(ok, failed, "First", false))).getString("id");
        String b = response(ok((ok, failed) -> api.createIssue(ok, failed, "Second", false))).getString("id");
        // Fetching all issues first means later getLatestIssues calls count only what arrives
        // after this point.
        ok(api::getAllIssues);
        server.addAgentMessage(a, "txt", "Hello");
        server.addAgentMessage(a, "cb", "Solved?");

        // Only issue a is returned as latest, and it is merged into storage. a now holds three
        // messages, its first plus the two agent ones, with both counted unseen, while b stays at
        // zero. Asking again at once returns an empty array.
        assertEquals(List.of(a), ids((JSONArray) ok(api::getLatestIssues)));
        JSONArray stored = storage.getIssues();
        assertEquals(List.of(a, b), ids(stored));
        assertEquals(3, stored.getJSONObject(0).getJSONArray("messages").length());
        assertEquals(2, stored.getJSONObject(0).getInt("newMessagesCnt"));
        assertEquals(0, stored.getJSONObject(1).getInt("newMessagesCnt"));
        assertEquals(0, ((JSONArray) ok(api::getLatestIssues)).length());

        // markSeen zeroes a's count. Then c is created and b gets a message, so b and c come back
        // as latest. Storage keeps the order a, b, c, with a at zero and b counting one.
        storage.markSeen(a);
        assertEquals(0, storage.getIssues().getJSONObject(0).getInt("newMessagesCnt"));
        String c = response(ok((ok, failed) -> api.createIssue(ok, failed, "Third", false))).getString("id");
        server.addAgentMessage(b, "txt", "Hi");
        assertEquals(List.of(b, c), ids((JSONArray) ok(api::getLatestIssues)));
        stored = storage.getIssues();
        assertEquals(List.of(a, b, c), ids(stored));
        assertEquals(0, stored.getJSONObject(0).getInt("newMessagesCnt"));
        assertEquals(1, stored.getJSONObject(1).getInt("newMessagesCnt"));
    }

    @Test
    public void configHasEveryKeyBeforeAnyArrivesAndTakesOnlyThoseGiven() throws Exception {
        // a copy of HSConfig loaded afresh, as before any config arrives
        byte[] code = HSConfig.class.getResourceAsStream("HSConfig.class").readAllBytes();
        // This loader's parent is the bootstrap loader, and it defines a second HSConfig class
        // from the same bytes. Its static fields start from their initializers even if the test
        // run's copy already holds server config.
        Class<?> fresh = new ClassLoader(null) {
            Class<?> load() {
                return defineClass(HSConfig.class.getName(), code, 0, code.length);
            }
        }.load();
        Map<?, ?> defaults = (Map<?, ?>) fresh.getField("themeData").get(null);
        // Before any config arrives, each of these four theme keys already holds a String and pfe
        // defaults to false.
        for (String key : new String[] { "hl", "sp", "hc", "tc" }) {
            assertTrue(key, defaults.get(key) instanceof String);
        }
        assertEquals(false, ((Map<?, ?>) fresh.getField("configData").get(null)).get("pfe"));

        // Copies are taken before updateConfig so the finally block can restore the shared static
        // maps for later tests.
        HashMap<String, String> theme = new HashMap<>(HSConfig.themeData);
        HashMap<String, Object> data = new HashMap<>(HSConfig.configData);
        try {
            // updateConfig puts each given key into the theme or the config map it belongs to.
            // Keys it is not given keep their values: the second update changes only hl.
            HSConfig.updateConfig(new JSONObject().put("sp", "Ask us").put("pfe", true));
            assertEquals("Ask us", HSConfig.themeData.get("sp"));
            assertEquals(true, HSConfig.configData.get("pfe"));
            assertEquals(theme.get("hc"), HSConfig.themeData.get("hc"));
            HSConfig.updateConfig(new JSONObject().put("hl", "false"));
            // hl keeps the string "false" as given, not a boolean.
            assertEquals("false", HSConfig.themeData.get("hl"));
            assertEquals("Ask us", HSConfig.themeData.get("sp"));
            assertEquals(true, HSConfig.configData.get("pfe"));
        } finally {
            HSConfig.themeData.clear();
            HSConfig.themeData.putAll(theme);
            HSConfig.configData.clear();
            HSConfig.configData.putAll(data);
        }
    }

    @Test
    public void issueCarriesDeviceAndBreadcrumbsOnlyWhenAsked() throws Exception {
        registerIdentity();
        storage.leaveBreadCrumb("Opened Writing");
        storage.leaveBreadCrumb("Read FAQ 11");
        HSApiData api = new HSApiData(app);
        // Passing true attaches meta with a device block and the breadcrumbs left so far, in the
        // order they were left. Passing false leaves meta out entirely.
        JSONObject meta = response(ok((ok, failed) -> api.createIssue(ok, failed, "Crash", true)))
                .getJSONObject("meta");
        JSONObject device = meta.getJSONObject("device");
        assertEquals("android", device.getString("platform"));
        assertEquals(Build.VERSION.RELEASE, device.getString("os_version"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(app.getPackageName(), device.getString("package"));
        assertEquals(new JSONArray().put("Opened Writing").put("Read FAQ 11").toString(),
                meta.getJSONArray("breadcrumbs").toString());

        JSONObject plain = response(ok((ok, failed) -> api.createIssue(ok, failed, "Crash", false)));
        assertFalse(plain.has("meta"));
    }
}
