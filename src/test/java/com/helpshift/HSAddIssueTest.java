/*
 * Robolectric tests of the HSAddIssue form against a local support server. Each test opens the
 * form with the extras the library's screen methods set, submits text and waits for the
 * asynchronous requests to settle. It then checks the toast, the result intent, the stored issues
 * and the profile the server holds.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HSAddIssueTest extends SupportTestBase {

    /**
     * decomp and showConvOnReportIssue are the extras that Helpshift.showReportIssue and its
     * screen builder set; message prefills the detail field.
     */
    private HSAddIssue openForm(String message, boolean decomp, boolean showConv) {
        return open(HSAddIssue.class, intent(HSAddIssue.class).putExtra("message", message)
                .putExtra("decomp", decomp).putExtra("showConvOnReportIssue", showConv));
    }

    /**
     * Fills the detail field and then taps submit, the way a user would.
     */
    private static void submit(HSAddIssue form, String text) {
        ((EditText) view(form, "hs_issueDetail")).setText(text);
        view(form, "hs_submitIssueBtn").performClick();
    }

    /** The profile the server keeps for this device, or null when it has none. */
    private JSONObject profileOnServer() {
        // A one-element array lets the handler's callback hand its value out; waitFor polls until
        // the slot is filled.
        Object[] answer = new Object[1];
        // The same handler serves both success and failure, so either outcome ends the wait.
        new HSApiData(app).profileExistsP(handler(answer), handler(answer));
        waitFor(() -> answer[0] != null);
        return (JSONObject) ((HashMap<?, ?>) answer[0]).get("response");
    }

    private JSONObject onlyStoredIssue() throws Exception {
        // Checking the count first makes a missing or duplicated issue fail here, before any field
        // is read.
        assertEquals(1, storage.getIssues().length());
        return storage.getIssues().getJSONObject(0);
    }

    @Test
    public void refusesBlankAndSpecialCharacterOnlyText() {
        // With no "message" extra, the detail field starts empty.
        HSAddIssue form = open(HSAddIssue.class, intent(HSAddIssue.class)); // no extras at all
        EditText detail = view(form, "hs_issueDetail");
        assertEquals("", detail.getText().toString());
        // Whitespace-only text gets the same error as empty text.
        for (String blank : new String[] {"", "   "}) {
            submit(form, blank);
            assertEquals("Please describe the problem.", String.valueOf(detail.getError()));
        }
        // " ?! " is not blank but holds no letters or digits, so the form gives the second,
        // different error.
        submit(form, " ?! ");
        assertEquals("Please write a few more words about the problem.", String.valueOf(detail.getError()));
        // No dialog, no finish and nothing stored: refused text never reaches the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(form.isFinishing());
        assertEquals(0, storage.getIssues().length());
    }

    @Test
    public void filesWithTheStoredIdentityAndClosesTheChain() throws Exception {
        String identity = registerIdentity();
        HSAddIssue form = openForm("app crashes when I post", true, false);
        assertEquals("App crashes when I post", ((EditText) view(form, "hs_issueDetail")).getText().toString());
        view(form, "hs_submitIssueBtn").performClick();
        // With decomp true and showConvOnReportIssue false, filing ends by closing the form.
        waitFor(form::isFinishing);
        assertEquals("Your report was sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("callFinish", false));
        JSONObject issue = onlyStoredIssue();
        assertEquals("App crashes when I post", issue.getString("title"));
        assertEquals(identity, issue.getString("profile_id"));
        // The device-info box is never touched here, so its default state decides that "meta" is
        // sent.
        assertTrue(issue.has("meta")); // the device-info box starts ticked
    }

    @Test
    public void looksUpThisDevicesProfileWhenNoIdentityIsStored() throws Exception {
        Object[] registered = new Object[1];
        // Registers straight through HSApiData, so the server knows a profile for "device-1" while
        // storage still holds no identity.
        new HSApiData(app).registerProfile(handler(registered), handler(registered), "Aiko", null, "device-1");
        waitFor(() -> registered[0] != null);
        String id = ((JSONObject) ((HashMap<?, ?>) registered[0]).get("response")).getString("id");

        HSAddIssue form = openForm(null, true, false);
        submit(form, "Timeline is empty");
        waitFor(form::isFinishing);
        // The form adopts the id of the profile it found and files the issue under it, leaving the
        // name "Aiko" unchanged.
        assertEquals(id, storage.getIdentity());
        assertEquals(id, onlyStoredIssue().getString("profile_id"));
        assertEquals("Aiko", profileOnServer().getString("name"));
    }

    @Test
    public void registersAnonymousOrTheStoredNameWhenNoProfileExists() throws Exception {
        HSAddIssue form = openForm(null, true, false);
        submit(form, "First problem");
        waitFor(form::isFinishing);
        JSONObject profile = profileOnServer();
        assertEquals("Anonymous", profile.getString("name"));
        assertEquals(profile.getString("id"), storage.getIdentity());
        assertEquals("First problem", onlyStoredIssue().getString("title"));

        // A fresh server has no profile for the device, and clearing the identity forces
        // registration again, this time with the stored username "Kenji".
        startServer(); // a server without this device's profile
        storage.setIdentity(null);
        storage.setUsername("Kenji");
        HSAddIssue again = openForm(null, true, false);
        submit(again, "Second problem");
        waitFor(again::isFinishing);
        assertEquals("Kenji", profileOnServer().getString("name"));
    }

    @Test
    public void asksForAProfileWhenTheConfigRequiresOne() throws Exception {
        JSONObject data = new JSONObject(supportserver.SupportServer.defaultData());
        // Setting "pfe" to true in the served config makes the form ask for a profile before
        // filing.
        data.getJSONObject("config").put("pfe", true);
        startServer(data.toString());
        HSAddIssue form = openForm(null, false, false);
        ((CheckBox) view(form, "hs_deviceInfoCheckBox")).setChecked(false);
        submit(form, "Cannot log in");
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(HSAddProfile.class.getName(), next.getComponent().getClassName());
        assertEquals("Cannot log in", next.getStringExtra("issueText"));
        // The default passed is true, so false here means the extra was set explicitly.
        assertFalse(next.getBooleanExtra("isAddInfo", true));
        // Neither a profile nor an identity exists yet: the profile step comes before any
        // registration.
        assertNull(profileOnServer());
        assertNull(storage.getIdentity());
    }

    @Test
    public void opensTheNewConversationAndClosesWhenItIsLeft() throws Exception {
        registerIdentity();
        HSAddIssue form = openForm(null, false, true);
        submit(form, "Images do not load");
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent started = shadowOf(form).peekNextStartedActivity();
        assertTrue(started.getBooleanExtra("newIssue", false));
        assertEquals(onlyStoredIssue().getString("id"), started.getStringExtra("issueId"));
        // The form stays open behind the new conversation.
        assertFalse(form.isFinishing());

        HSMessages conversation = openNext(form, HSMessages.class);
        conversation.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(conversation).getResultCode());
        // Robolectric does not deliver activity results by itself, so the conversation's result is
        // handed back by hand; the form then finishes with callFinish set.
        shadowOf(form).receiveResult(started, shadowOf(conversation).getResultCode(),
                shadowOf(conversation).getResultIntent());
        assertTrue(form.isFinishing());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("callFinish", false));
    }
}
