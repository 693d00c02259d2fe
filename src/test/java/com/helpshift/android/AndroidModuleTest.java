/*
 * Calls each public method of AndroidModule on a module built over a fresh root activity. It
 * checks the screens the method starts, what lands in HSStorage and what the local server records.
 * Started screens are built with openNext from the intent the root or the form recorded. Issues
 * are filed by typing into the form and submitting it. file() waits until the issue appears in
 * storage, so later steps can read its id, its profile_id and its meta.
 */
package com.helpshift.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.HSAddIssue;
import com.helpshift.HSApiData;
import com.helpshift.HSFaqs;
import com.helpshift.HSInbox;
import com.helpshift.HSMessages;
import com.helpshift.HSQuestion;
import com.helpshift.HSQuestionsList;
import com.helpshift.HelpshiftActivity;
import com.helpshift.SupportTestBase;
import com.helpshift.res.values.HSConfig;

import java.util.HashMap;

import net.eldavio.tategaki4twitter.TatetsuiActivity;

import org.appcelerator.titanium.TiContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import supportserver.SupportServer;

/** The module's methods, called as the app's scripts call them, against the server stand-in. */
public class AndroidModuleTest extends SupportTestBase {
    private TatetsuiActivity root;
    private AndroidModule module;

    @Before
    public void createModule() {
        root = Robolectric.buildActivity(TatetsuiActivity.class).setup().get();
        module = new AndroidModule(new TiContext(root));
    }

    /**
     * The single-entry map that the WithConfig variants take.
     */
    private static HashMap<String, Object> config(String key, boolean value) {
        HashMap<String, Object> config = new HashMap<>();
        config.put(key, value);
        return config;
    }

    /**
     * Searches the stored issues by title and returns the first match or null, which file() polls
     * for. The server takes the title from the first line of the message, cut to 60 code points,
     * so a short one-line text is its own title.
     */
    private JSONObject stored(String title) {
        JSONArray issues = storage.getIssues();
        for (int i = 0; i < issues.length(); i++) {
            if (title.equals(issues.optJSONObject(i).optString("title"))) {
                return issues.optJSONObject(i);
            }
        }
        return null;
    }

    /** Types the text into the report form, submits it and waits until the issue is stored. */
    private JSONObject file(HSAddIssue form, String text) {
        ((EditText) view(form, "hs_issueDetail")).setText(text);
        // Submitting is asynchronous, so the stored issue is looked up again after the wait.
        view(form, "hs_submitIssueBtn").performClick();
        waitFor(() -> stored(text) != null);
        return stored(text);
    }

    @Test
    public void installFetchesStoresAndAppliesTheServersConfig() throws Exception {
        // The server gets a config whose sp differs from the default. The local config is then
        // reset to the defaults and the install credentials are cleared, so sp can reach HSConfig
        // and storage only through install() fetching it.
        JSONObject data = new JSONObject(SupportServer.defaultData());
        data.getJSONObject("config").put("sp", "Ask us anything");
        startServer(data.toString());
        JSONObject defaults = new JSONObject(SupportServer.defaultData()).getJSONObject("config");
        HSConfig.updateConfig(defaults);
        storage.setConfig(defaults);
        storage.setInstallCredentials(null, null, null);

        // install takes the app id, the address and the key in that order, unlike
        // setInstallCredentials, which takes the key, the address and the app id.
        module.install(APP_ID, address, API_KEY);
        waitFor(() -> "Ask us anything".equals(HSConfig.themeData.get("sp")));
        assertEquals("Ask us anything", storage.getConfig().getString("sp"));
    }

    @Test
    public void showSupportOpensTheSupportScreenWithTheConfigsFlag() {
        // The flag is true here. For the plain call the check reads the extra with a default of
        // true, so it passes only if showSupport puts the extra and sets it to false.
        module.showSupportWithConfig(config("showConvOnReportIssue", true));
        HelpshiftActivity withConfig = openNext(root, HelpshiftActivity.class);
        assertTrue(withConfig.getIntent().getBooleanExtra("showConvOnReportIssue", false));

        module.showSupport();
        HelpshiftActivity plain = openNext(root, HelpshiftActivity.class);
        assertFalse(plain.getIntent().getBooleanExtra("showConvOnReportIssue", true));
    }

    /**
     * Waits until the FAQ list has more than two rows, then focuses search and counts its rows
     * with no query typed.
     */
    private int searchRowsOfAllFaqs(HSFaqs faqs) {
        ListView main = view(faqs, "hs_mainList");
        waitFor(() -> main.getAdapter().getCount() > 2);
        view(faqs, "hs_searchBox").requestFocus();
        return ((ListView) view(faqs, "hs_searchList")).getAdapter().getCount();
    }

    @Test
    public void showFaqsOpensTheFaqScreenWhoseSearchOffersReportingUnlessConfigSaysNo() {
        // With showReportIssue false the search list has 9 rows. Without a config it has 10, the
        // extra row being the offer to report.
        module.showFAQsWithConfig(config("showReportIssue", false));
        assertEquals(9, searchRowsOfAllFaqs(openNext(root, HSFaqs.class)));

        module.showFAQs();
        assertEquals(10, searchRowsOfAllFaqs(openNext(root, HSFaqs.class)));
    }

    @Test
    public void showFaqSectionListsThatSectionsQuestions() {
        // Opens with the section's publish id. The rows come from the server, hence the wait
        // before counting the 3 rows and reading the header.
        module.showFaqSection("102");
        HSQuestionsList section = openNext(root, HSQuestionsList.class);
        ListView list = view(section, "hs_mainList");
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("How do I switch the timeline back to horizontal?", rowText(list, 0));
        assertEquals("Reading", ((TextView) view(section, "hs_questionsListHeader")).getText().toString());
    }

    @Test
    public void showFaqShowsThatQuestion() {
        // The title view stays empty until the question arrives, so the wait is on its length.
        module.showFAQ("1006");
        HSQuestion question = openNext(root, HSQuestion.class);
        TextView title = view(question, "hs_questionText");
        waitFor(() -> title.getText().length() > 0);
        assertEquals("How do I change the font size?", title.getText().toString());
    }

    @Test
    public void reportIssueOpensTheFormAloneAndTheConfigDecidesWhatFollowsFiling() throws Exception {
        // Each form gets decomp set to true. With showConvOnReportIssue true, filing starts the
        // new issue's conversation, matched by its issueId extra.
        module.reportIssueWithConfig(config("showConvOnReportIssue", true));
        HSAddIssue form = openNext(root, HSAddIssue.class);
        assertTrue(form.getIntent().getBooleanExtra("decomp", false));
        JSONObject issue = file(form, "Pictures do not load");
        HSMessages conversation = openNext(form, HSMessages.class);
        assertEquals(issue.getString("id"), conversation.getIntent().getStringExtra("issueId"));

        // Without a config, filing instead shows the sent toast, finishes the form and starts no
        // other screen.
        module.reportIssue();
        HSAddIssue plain = openNext(root, HSAddIssue.class);
        assertTrue(plain.getIntent().getBooleanExtra("decomp", false));
        file(plain, "Cannot sign in");
        assertEquals("Your report was sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(plain.isFinishing());
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void showInboxListsTheUsersIssues() throws Exception {
        // An identity is registered and an issue filed through HSApiData before the inbox opens.
        registerIdentity();
        fileIssue("Timeline is blank");
        module.showInbox();
        HSInbox inbox = openNext(root, HSInbox.class);
        ListView main = view(inbox, "hs_mainList");
        // The inbox fills asynchronously and should have exactly 3 rows, with the filed issue at
        // position 2.
        waitFor(() -> main.getAdapter().getCount() == 3);
        assertEquals("Timeline is blank", rowText(main, 2));
    }

    @Test
    public void showSupportOnPushOpensThatIssuesConversationWithAnAnswerGivenBeforeALaterIssue() throws Exception {
        // The first issue gets an agent reply on the server, then a second issue is filed through
        // the form. The pushed id is therefore not the newest issue, yet its conversation must
        // open.
        registerIdentity();
        String id = fileIssue("Cannot post");
        server.addAgentMessage(id, "txt", "Which device do you use?");
        module.reportIssue();
        file(openNext(root, HSAddIssue.class), "Other issue");
        module.showSupportOnPush(id);
        HSMessages conversation = openNext(root, HSMessages.class);
        ListView list = view(conversation, "hs_messagesList");
        // Two messages are expected: the text the issue was filed with, and the agent's reply at
        // position 1, whose view 23 holds the reply.
        waitFor(() -> list.getAdapter().getCount() == 2);
        TextView agent = list.getAdapter().getView(1, null, list).findViewById(23);
        assertEquals("Which device do you use?", agent.getText().toString());
    }

    @Test
    public void issueIsFiledForAProfileWithTheNameEmailDeviceIdAndTokensSet() throws Exception {
        // No identity is registered beforehand. Filing after these setters must create a profile
        // holding the name, email and identifier, and the issue must belong to it.
        module.setUsername("Kenji");
        module.setUseremail("kenji@example.com");
        module.setUserIdentifier("tablet-7");
        module.registerDeviceToken("token-1");
        module.reportIssue();
        JSONObject issue = file(openNext(root, HSAddIssue.class), "Tweets are cut off");

        Object[] found = new Object[1];
        // The answer map holds the profile JSON under its response entry.
        new HSApiData(app).profileExistsP(handler(found), handler(found));
        waitFor(() -> found[0] != null);
        JSONObject profile = (JSONObject) ((HashMap<?, ?>) found[0]).get("response");
        assertEquals("Kenji", profile.getString("name"));
        assertEquals("kenji@example.com", profile.getString("email"));
        assertEquals("tablet-7", profile.getString("device_id"));
        assertEquals(profile.getString("id"), issue.getString("profile_id"));
        // The token reaches the server by its own request, possibly after the issue, so the test
        // polls the last token recorded for the profile. Registering a second token must replace
        // it.
        waitFor(() -> "token-1".equals(server.token(issue.optString("profile_id"))));

        module.registerDeviceToken("token-2");
        waitFor(() -> "token-2".equals(server.token(issue.optString("profile_id"))));
    }

    @Test
    public void breadcrumbsLeftGoWithAnIssueAndClearedOnesDoNot() throws Exception {
        // Both breadcrumbs go, in order, into the meta of the issue filed next.
        module.leaveBreadCrumb("Opened timeline");
        module.leaveBreadCrumb("Tapped help");
        module.reportIssue();
        JSONObject first = file(openNext(root, HSAddIssue.class), "Timeline does not scroll");
        assertEquals("[\"Opened timeline\",\"Tapped help\"]",
                first.getJSONObject("meta").getJSONArray("breadcrumbs").toString());

        module.clearBreadCrumbs();
        module.reportIssue();
        JSONObject second = file(openNext(root, HSAddIssue.class), "Font is too small");
        // getJSONArray throws if the key is absent, so after clearing, the next issue must still
        // carry breadcrumbs, as an empty array.
        assertEquals(0, second.getJSONObject("meta").getJSONArray("breadcrumbs").length());
    }

    @Test
    public void clearUserDataForgetsTheUserAndTheirIssues() throws Exception {
        // Name and email are set, an issue is filed and an agent message is added, so one message
        // is new for the user.
        module.setUsername("Kenji");
        module.setUseremail("kenji@example.com");
        module.reportIssue();
        JSONObject issue = file(openNext(root, HSAddIssue.class), "App crashes");
        server.addAgentMessage(issue.getString("id"), "txt", "Which version?");
        Object[] count = new Object[1];
        // The listener only records that the event came. The synchronous count is read after it
        // and must be 1.
        module.addEventListener("notificationCountAsyncReceived", (name, data) -> count[0] = data);
        module.getNotificationCountAsync();
        waitFor(() -> count[0] != null);
        assertEquals(Integer.valueOf(1), module.getNotificationCount());

        // clearUserData must bring the count to 0 and drop the stored issues, identity, name and
        // email.
        module.clearUserData();
        assertEquals(Integer.valueOf(0), module.getNotificationCount());
        assertEquals(0, storage.getIssues().length());
        assertNull(storage.getIdentity());
        assertNull(storage.getUsername());
        assertNull(storage.getEmail());
    }

    @Test
    public void isForegroundWhileALibraryScreenIsResumed() {
        // No library screen is open yet. The form is built here, not with open(), so the test can
        // pause it itself and must destroy it at the end, since it is not in the base class's list
        // of opened screens.
        assertFalse(module.isForeground());
        module.reportIssue();
        ActivityController<HSAddIssue> form =
                Robolectric.buildActivity(HSAddIssue.class, shadowOf(root).getNextStartedActivity()).setup();
        assertTrue(module.isForeground());
        form.pause();
        assertFalse(module.isForeground());
        form.stop().destroy();
    }

    @Test
    public void notificationCountsGiveTheAgentsNewMessagesAndZeroToANewUser() throws Exception {
        // The listener keeps the count entry of the event's map. A user with no identity gets 0.
        Object[] count = new Object[1];
        module.addEventListener("notificationCountAsyncReceived",
                (name, data) -> count[0] = ((HashMap<?, ?>) data).get("count"));
        module.getNotificationCountAsync();
        waitFor(() -> count[0] != null);
        assertEquals(0, count[0]);

        registerIdentity();
        String id = fileIssue("Cannot post");
        server.addAgentMessage(id, "txt", "Which device?");
        server.addAgentMessage(id, "cb", "Is it solved?");
        // The reset makes waitFor wait for a new event. Both agent messages count, one of type txt
        // and one of type cb, giving 2, and the synchronous count agrees.
        count[0] = null;
        module.getNotificationCountAsync();
        waitFor(() -> count[0] != null);
        assertEquals(2, count[0]);
        assertEquals(Integer.valueOf(2), module.getNotificationCount());
    }
}
