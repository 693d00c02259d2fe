/*
 * Tests the inbox screen. It lists the user's issues, each with a badge of unseen agent messages,
 * and polls for new messages while open. Two tests cover the case with no stored identity: one
 * looks up the device's profile, the other finds issues that cannot be fetched. openInbox waits on
 * both the row count and the last title, so assertions run only once the issues have loaded.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;

public class HSInboxTest extends SupportTestBase {

    /** Opens the inbox and waits until it lists the issues, the last one with this title. */
    private HSInbox openInbox(int rows, String lastTitle) {
        HSInbox screen = open(HSInbox.class, intent(HSInbox.class)
                .putExtra("showConvOnReportIssue", false).putExtra("showReportIssue", true));
        ListView list = view(screen, "hs_mainList");
        // Checking the last title as well as the count stops a list of the right size but stale
        // content from passing.
        waitFor(() -> list.getAdapter().getCount() == rows && lastTitle.equals(rowText(list, rows - 1)));
        return screen;
    }

    private static TextView badge(ListView list, int position) {
        // The badge is the view with id 53 in a freshly built row.
        return list.getAdapter().getView(position, null, list).findViewById(53);
    }

    @Test
    public void listsMyIssuesWithTheirUnseenAgentMessagesAndOpensOne() throws Exception {
        registerIdentity();
        fileIssue("Fonts are too small");
        String answered = fileIssue("Cannot post");
        server.addAgentMessage(answered, "txt", "Which version?");
        server.addAgentMessage(answered, "txt", "Still there?");
        HSInbox screen = openInbox(4, "Cannot post");
        ListView list = view(screen, "hs_mainList");
        // Row 1 is the MY ISSUES header, so issues start at position 2 in filing order. Only the
        // issue with two agent messages shows a badge, reading 2.
        assertEquals("MY ISSUES", rowText(list, 1));
        assertEquals("Fonts are too small", rowText(list, 2));
        assertEquals(View.GONE, badge(list, 2).getVisibility());
        assertEquals(View.VISIBLE, badge(list, 3).getVisibility());
        assertEquals("2", badge(list, 3).getText().toString());

        // Clicking an issue opens its conversation with that issue's id as the issueId extra.
        list.performItemClick(null, 3, 3);
        Intent conversation = shadowOf(screen).getNextStartedActivity();
        assertEquals(HSMessages.class.getName(), conversation.getComponent().getClassName());
        assertEquals(answered, conversation.getStringExtra("issueId"));
    }

    @Test
    public void pollingShowsAnAgentMessageThatArrivesWhileOpen() throws Exception {
        registerIdentity();
        String issue = fileIssue("Cannot post");
        HSInbox screen = openInbox(3, "Cannot post");
        ListView list = view(screen, "hs_mainList");
        assertEquals(View.GONE, badge(list, 2).getVisibility());

        server.addAgentMessage(issue, "txt", "Which version?");
        // Nothing here reloads the list, so the badge turning visible shows the screen polls the
        // server by itself.
        waitFor(() -> badge(list, 2).getVisibility() == View.VISIBLE);
        assertEquals("1", badge(list, 2).getText().toString());
    }

    @Test
    public void withoutAnIdentityLooksUpThisDevicesProfileAndListsItsIssues() throws Exception {
        String profile = registerIdentity();
        fileIssue("Cannot post");
        // After user data is cleared, the inbox finds this device's profile on the server and
        // stores the same id as identity again.
        storage.clearUserData();
        openInbox(3, "Cannot post");
        assertEquals(profile, storage.getIdentity());
    }

    @Test
    public void endsTheLoadingRowWhenTheIssuesOfTheFoundProfileCannotBeFetched() throws Exception {
        HSInbox screen = openAndLoseTheProfile(HSInbox.class, intent(HSInbox.class));
        ListView list = view(screen, "hs_mainList");
        // A single row remains when the found profile's issues cannot be fetched.
        assertEquals(1, list.getAdapter().getCount());
    }
}
