/*
 * Checks the combined list of the main support screen against the local server. It covers the
 * section rows, the questions of a lone section, the user's issues with their expandable footer,
 * the end of the list when the issue fetch fails, and the search list with its report footer. Rows
 * are told apart by the type entry of each adapter item and by the text in view 52. Every position
 * depends on the default data file.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;


import org.json.JSONObject;
import org.junit.Test;

public class HelpshiftActivityTest extends SupportTestBase {

    /**
     * Shared setup. It opens the screen with showConvOnReportIssue false and waits until the list
     * loaded from the server has rows, so callers can read positions at once.
     */
    private HelpshiftActivity openSupport() {
        HelpshiftActivity screen = open(HelpshiftActivity.class,
                intent(HelpshiftActivity.class).putExtra("showConvOnReportIssue", false));
        ListView main = view(screen, "hs_mainList");
        waitFor(() -> main.getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void listsTheSections() {
        HelpshiftActivity screen = openSupport();
        ListView main = view(screen, "hs_mainList");
        assertEquals("FAQs", rowText(main, 1));
        assertEquals("Writing", rowText(main, 2));
        // The last section row has its own type, sections-last, which here sits at position 4.
        assertEquals("sections-last", type(main, 4));
        assertEquals("Account", rowText(main, 4));
    }

    @Test
    public void listsTheQuestionsOfTheOnlySectionAndExpandsThem() throws Exception {
        JSONObject data = new JSONObject(supportserver.SupportServer.defaultData());
        // Keeps only the first section and restarts the server with that data, so the screen has
        // one section and lists its questions in the main list.
        data.put("sections", new org.json.JSONArray().put(data.getJSONArray("sections").get(0)));
        startServer(data.toString());
        HelpshiftActivity screen = openSupport();
        ListView main = view(screen, "hs_mainList");
        assertEquals("question", type(main, 2));
        // Only some of the questions show at first. The footer at position 5 offers the one left
        // over.
        assertEquals("footer-questions", type(main, 5));
        assertEquals("1 more question", rowText(main, 5));

        // The click expands the list in place: position 5 now holds the last question, typed
        // questions-last.
        main.performItemClick(null, 5, 5);
        assertEquals("questions-last", type(main, 5));
        assertEquals("Where are my drafts kept?", rowText(main, 5));
    }

    @Test
    public void showsMyIssuesAndExpandsTheirFooter() throws Exception {
        // The identity is registered and four issues are filed through HSApiData before the screen
        // opens.
        registerIdentity();
        for (int i = 1; i <= 4; i++) {
            fileIssue("Problem " + i);
        }
        HelpshiftActivity screen = openSupport();
        ListView main = view(screen, "hs_mainList");
        // The issues load after the sections, so the test waits for exactly 11 rows. The header
        // sits at 6, the first issue at 7 and the footer at 10, so three issues (7, 8 and 9) show
        // before the footer is expanded.
        waitFor(() -> main.getAdapter().getCount() == 11);
        assertEquals("Your issues", rowText(main, 6));
        assertEquals("Problem 1", rowText(main, 7));
        assertEquals("footer-issues", type(main, 10));
        View issueRow = main.getAdapter().getView(7, null, main);
        // Checks that view 54 of an issue row fills the width of the row.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, issueRow.findViewById(54).getLayoutParams().width);

        // After expansion the footer's position holds the fourth issue, typed issues-last.
        // Clicking the issue at 7 then starts the conversation screen, whose intent is read and
        // not opened.
        main.performItemClick(null, 10, 10);
        assertEquals("issues-last", type(main, 10));
        assertEquals("Problem 4", rowText(main, 10));
        main.performItemClick(null, 7, 7);
        Intent conversation = shadowOf(screen).getNextStartedActivity();
        assertEquals(HSMessages.class.getName(), conversation.getComponent().getClassName());
    }

    @Test
    public void endsTheLoadingRowWhenTheIssuesOfTheFoundProfileCannotBeFetched() throws Exception {
        // The helper returns once the fetch of the found profile's issues has failed with 404. The
        // list must then end with the last section row and a row typed stub.
        HelpshiftActivity screen = openAndLoseTheProfile(HelpshiftActivity.class, intent(HelpshiftActivity.class));
        ListView main = view(screen, "hs_mainList");
        assertEquals("sections-last", type(main, main.getAdapter().getCount() - 2));
        assertEquals("stub", type(main, main.getAdapter().getCount() - 1));
    }

    @Test
    public void searchesTheFaqsAndReportsFromTheFooter() {
        HelpshiftActivity screen = openSupport();
        EditText search = view(screen, "hs_searchBox");
        ListView results = view(screen, "hs_searchList");
        // Focusing the search box shows the search list. With no query it has 10 rows, one more
        // than AndroidModuleTest counts with reporting turned off.
        search.requestFocus();
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(10, results.getAdapter().getCount());

        // The upper-case query still finds the font question, so the match ignores case. Position
        // 1 is the footer.
        search.setText("FONT");
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("How do I change the font size?", rowText(results, 0));

        View footer = results.getAdapter().getView(1, null, results);
        // Clicking view 7 of the footer starts the report form with the query as its message and
        // hides the search list.
        footer.findViewById(7).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(HSAddIssue.class.getName(), report.getComponent().getClassName());
        assertEquals("FONT", report.getStringExtra("message"));
        assertTrue(results.getVisibility() != View.VISIBLE);
    }
}
