/*
 * Tests the profile form. It registers a name and email with the local support server, then either
 * files the issue text passed on from the issue form or opens the main support screen. Each test
 * fills the form through submit and waits for the screen to finish or start its next activity. It
 * then compares the profile that profileOnServer reads back with the identity and issues kept in
 * storage. The third test checks that field errors stop any request and that an empty email is
 * accepted.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HSAddProfileTest extends SupportTestBase {

    /**
     * Both fields are set before a single click, so validation sees both values at once.
     */
    private static void submit(HSAddProfile form, String name, String email) {
        ((EditText) view(form, "hs_username")).setText(name);
        ((EditText) view(form, "hs_email")).setText(email);
        view(form, "hs_submitProfileBtn").performClick();
    }

    /** The profile the server keeps for this device, or null when it has none. */
    private JSONObject profileOnServer() {
        // A one-slot array lets the handlers, which run later, pass back what they receive. The
        // same handler serves success and failure, so a 404 answer also lands here.
        Object[] answer = new Object[1];
        new HSApiData(app).profileExistsP(handler(answer), handler(answer));
        waitFor(() -> answer[0] != null);
        // The null case depends on the failure answer holding no "response" entry, which the third
        // test relies on.
        return (JSONObject) ((HashMap<?, ?>) answer[0]).get("response");
    }

    @Test
    public void registersTheProfileAndFilesThePendingIssue() throws Exception {
        JSONObject data = new JSONObject(supportserver.SupportServer.defaultData());
        // The issue form is started with pfe set in the server config. The test expects it to hand
        // over to the profile form instead of filing the issue itself.
        data.getJSONObject("config").put("pfe", true);
        startServer(data.toString());
        HSAddIssue issueForm = open(HSAddIssue.class, intent(HSAddIssue.class).putExtra("decomp", true)
                .putExtra("showConvOnReportIssue", false));
        ((EditText) view(issueForm, "hs_issueDetail")).setText("Font too small");
        view(issueForm, "hs_submitIssueBtn").performClick();
        waitFor(() -> shadowOf(issueForm).peekNextStartedActivity() != null);
        // The started intent is kept so the profile form's result can be delivered back to the
        // issue form at the end.
        Intent started = shadowOf(issueForm).peekNextStartedActivity();
        HSAddProfile form = openNext(issueForm, HSAddProfile.class);
        TextView policy = view(form, "hs_privacyPolicyText");
        assertEquals("By continuing you agree to our privacy policy.", policy.getText().toString());
        // The policy text must carry a link span, not just plain words; links[0] throws if no span
        // was attached.
        URLSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class);
        assertEquals("http://www.helpshift.com/privacypolicy/", links[0].getURL());

        submit(form, "Kenji", "kenji@example.com");
        waitFor(form::isFinishing);
        JSONObject profile = profileOnServer();
        assertEquals("Kenji", profile.getString("name"));
        assertEquals("kenji@example.com", profile.getString("email"));
        // The new profile id becomes the stored identity, and exactly one issue, the text typed
        // earlier, is filed with meta attached.
        assertEquals(profile.getString("id"), storage.getIdentity());
        assertEquals(1, storage.getIssues().length());
        JSONObject issue = storage.getIssues().getJSONObject(0);
        assertEquals("Font too small", issue.getString("title"));
        assertTrue(issue.has("meta"));
        assertEquals("Your report was sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The result carries callFinish, and delivering it back makes the issue form finish too.
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("callFinish", false));

        shadowOf(issueForm).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(issueForm.isFinishing());
    }

    @Test
    public void withNoPendingIssueRegistersAndOpensTheSupportScreen() throws Exception {
        // With no issueText extra there is nothing to file, so after registering the form starts
        // the support activity and no issue is stored.
        HSAddProfile form = open(HSAddProfile.class, intent(HSAddProfile.class));
        submit(form, "Kenji", "kenji@example.com");
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        openNext(form, HelpshiftActivity.class);
        assertEquals(profileOnServer().getString("id"), storage.getIdentity());
        assertEquals(0, storage.getIssues().length());
    }

    @Test
    public void refusesABlankNameAndABadEmailTogetherButAllowsNoEmail() throws Exception {
        HSAddProfile form = open(HSAddProfile.class, intent(HSAddProfile.class).putExtra("issueText", "Crash")
                .putExtra("isAddInfo", false).putExtra("decomp", true).putExtra("showConvOnReportIssue", false));
        EditText name = view(form, "hs_username");
        EditText email = view(form, "hs_email");
        // A name of two spaces counts as blank. Both errors appear together, so each field is
        // checked rather than stopping at the first. No dialog opens and no profile reaches the
        // server.
        submit(form, "  ", "kenji@example");
        assertEquals("Please enter your name.", String.valueOf(name.getError()));
        assertEquals("That email address does not look valid.", String.valueOf(email.getError()));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(profileOnServer());

        // Errors are cleared by hand because the email error must read null after the second
        // submit.
        name.setError(null);
        email.setError(null);
        submit(form, "Kenji", "");
        assertNull(email.getError());
        waitFor(form::isFinishing);
        JSONObject profile = profileOnServer();
        assertEquals("Kenji", profile.getString("name"));
        // An empty email may be stored as absent or as an empty string; either passes.
        assertFalse(profile.has("email") && profile.getString("email").length() > 0);
        JSONObject issue = storage.getIssues().getJSONObject(0);
        assertEquals("Crash", issue.getString("title"));
        // Here the issue is filed from the issueText extra and carries no meta, unlike the first
        // test.
        assertFalse(issue.has("meta"));
    }
}
