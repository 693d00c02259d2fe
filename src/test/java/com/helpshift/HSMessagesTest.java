/*
 * Tests the conversation screen for a freshly filed issue: sending text, answering confirmation
 * requests, sending a requested screenshot, acting on a review request, copying a message and
 * leaving with a result. openConversation registers, files an issue and queues agent messages
 * given as type and text pairs. It then waits until the list holds the issue's own message plus
 * one row per agent message. Tests read each row's message type through types and click buttons by
 * view id in rows built on demand. The issueId field is set by openConversation and is read after
 * it.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.viewstructs.HSMsg;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HSMessagesTest extends SupportTestBase {
    private String issueId;

    private HSMessages openConversation(String... agentMessages) throws Exception {
        registerIdentity();
        issueId = fileIssue("The timeline is blank");
        // agentMessages alternates type and text, so its length must be even; with an odd count, i
        // + 1 runs past the end.
        for (int i = 0; i < agentMessages.length; i += 2) {
            server.addAgentMessage(issueId, agentMessages[i], agentMessages[i + 1]);
        }
        HSMessages screen = open(HSMessages.class, intent(HSMessages.class).putExtra("issueId", issueId)
                .putExtra("newIssue", true));
        // For example, two pairs give 1 + 4 / 2 = 3 rows.
        waitFor(() -> rows(screen).getCount() == 1 + agentMessages.length / 2);
        return screen;
    }

    private static ListView rows(HSMessages screen) {
        return view(screen, "hs_messagesList");
    }

    private static String types(HSMessages screen) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < rows(screen).getCount(); i++) {
            // Types are joined with single spaces, giving strings such as "txtMobile txtAdmin" to
            // compare whole.
            types.append(i == 0 ? "" : " ").append(((HSMsg) rows(screen).getAdapter().getItem(i)).type);
        }
        return types.toString();
    }

    /** Clicks the button with this id in the row at position, as the user would. */
    private static void click(HSMessages screen, int position, int buttonId) {
        // A fresh row view is built for each click, so the click runs the handler bound for that
        // position now.
        View row = rows(screen).getAdapter().getView(position, null, rows(screen));
        row.findViewById(buttonId).performClick();
    }

    @Test
    public void sendsTextAndMarksAgentMessagesSeen() throws Exception {
        HSMessages screen = openConversation("txt", "Which version do you use?");
        assertEquals("txtMobile txtAdmin", types(screen));
        // Opening the conversation marks the agent message seen, so the notification count is
        // zero.
        assertEquals(0, new Helpshift(screen).getNotificationCount().intValue());

        EditText text = view(screen, "hs_messageText");
        // Sending a blank message adds nothing: after the real send the list grows by exactly one
        // row, whose body keeps the angle brackets as typed.
        text.setText("   ");
        view(screen, "hs_sendMessageBtn").performClick();
        text.setText("Version 1.4 <beta>");
        view(screen, "hs_sendMessageBtn").performClick();
        waitFor(() -> rows(screen).getCount() == 3);
        assertEquals("txtMobile txtAdmin txtMobile", types(screen));
        TextView body = rows(screen).getAdapter().getView(2, null, rows(screen)).findViewById(23);
        assertEquals("Version 1.4 <beta>", body.getText().toString());
    }

    @Test
    public void answersConfirmationRequestsSolvedAndUnsolved() throws Exception {
        HSMessages screen = openConversation("cb", "Is it working now?", "cb", "And now?");
        assertEquals("txtMobile btnContainerCb btnContainerCb", types(screen));

        View first = rows(screen).getAdapter().getView(1, null, rows(screen));
        rows(screen).getAdapter().getView(2, null, rows(screen)); // bound after the first
        first.findViewById(28).performClick();
        // Row 1 turns to inProgressCb at once, before the server answers. Later it becomes cb and
        // a ca row is appended. Clicking in row 2 then adds a cr row that reads Not solved.
        assertEquals("txtMobile inProgressCb btnContainerCb", types(screen));
        waitFor(() -> types(screen).equals("txtMobile cb btnContainerCb ca"));
        click(screen, 2, 27);
        waitFor(() -> types(screen).equals("txtMobile cb cb ca cr"));
        TextView answer = rows(screen).getAdapter().getView(4, null, rows(screen)).findViewById(26);
        assertEquals("Not solved", answer.getText().toString());
    }

    @Test
    public void sendsTheScreenshotThatTheAgentAsksFor() throws Exception {
        HSMessages screen = openConversation("rsc", "Please send a screenshot");
        click(screen, 1, 30);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        Uri picked = Uri.parse("content://media/picked/1");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked three-byte image turns the request row into a preview row. Clicking in it
        // restores rsc and appends an inProgressSc row, which later becomes sc. The sent file's
        // length of 3 shows the bytes were copied whole.
        waitFor(() -> types(screen).equals("txtMobile previewRsc"));

        click(screen, 1, 44);
        assertEquals("txtMobile rsc inProgressSc", types(screen));
        waitFor(() -> types(screen).equals("txtMobile rsc sc"));
        HSMsg sent = (HSMsg) rows(screen).getAdapter().getItem(2);
        assertEquals(3, new java.io.File(sent.screenshot).length());
    }

    @Test
    public void opensTheStorePageForAReviewRequestAndCopiesAMessage() throws Exception {
        HSMessages screen = openConversation("rar", "Would you review the app?", "rar", "Once more?");
        View request = rows(screen).getAdapter().getView(1, null, rows(screen));
        rows(screen).getAdapter().getView(2, null, rows(screen)); // bound after the first
        request.findViewById(66).performClick();
        // The click opens the store page for this app's package. The request row then becomes rar
        // while the second stays a button row, and an ar row is appended.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        waitFor(() -> types(screen).equals("txtMobile rar btnContainerRar ar"));

        // populateItems lays out child views so a real long click reaches row 0's text. The first
        // menu item copies the issue's own message to the clipboard.
        shadowOf(rows(screen)).populateItems();
        TextView first = rows(screen).getChildAt(0).findViewById(23);
        assertTrue(first.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copy", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("The timeline is blank", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Going back sets RESULT_OK with callFinish and finishes the screen.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("callFinish", false));
        assertTrue(screen.isFinishing());
    }
}
