/*
 * Tests the FAQ screen: the main list of sections, the single-section case that lists questions
 * directly, and the search list with its footer. Each test opens the screen through openFaqs,
 * which waits until the FAQs have filled the main list. It then reads row texts and row types from
 * the adapters and checks the activity that a click starts.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import supportserver.SupportServer;

public class HSFaqsTest extends SupportTestBase {

    /**
     * showReportIssue decides whether the search footer always appears. Waiting for a non-empty
     * adapter keeps tests from reading rows before the fetch has filled the list.
     */
    private HSFaqs openFaqs(boolean showReportIssue) {
        HSFaqs screen = open(HSFaqs.class, intent(HSFaqs.class)
                .putExtra("showConvOnReportIssue", false).putExtra("showReportIssue", showReportIssue));
        ListView main = view(screen, "hs_mainList");
        waitFor(() -> main.getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void listsSectionsAndOpensOne() {
        HSFaqs screen = openFaqs(true);
        ListView main = view(screen, "hs_mainList");
        // The default data gives six rows, with section titles at positions 2 to 4 after a header
        // at 1. Position 3 opens the Reading section and its three questions.
        assertEquals(6, main.getAdapter().getCount());
        assertEquals("FAQ", rowText(main, 1));
        assertEquals("Writing", rowText(main, 2));
        assertEquals("Account", rowText(main, 4));

        main.performItemClick(null, 3, 3);
        HSQuestionsList section = openNext(screen, HSQuestionsList.class);
        assertEquals("Reading", ((TextView) view(section, "hs_questionsListHeader")).getText().toString());
        assertEquals(3, ((ListView) view(section, "hs_mainList")).getAdapter().getCount());
    }

    @Test
    public void listsTheQuestionsOfTheOnlySectionAndOpensOne() throws Exception {
        JSONObject data = new JSONObject(SupportServer.defaultData());
        // With only the second section left, the screen lists that section's questions instead of
        // sections, the last row typed questions-last.
        data.put("sections", new JSONArray().put(data.getJSONArray("sections").get(1)));
        startServer(data.toString());
        HSFaqs screen = openFaqs(true);
        ListView main = view(screen, "hs_mainList");
        assertEquals("questions-last", type(main, 4));
        assertEquals("Which way do I scroll?", rowText(main, 4));

        main.performItemClick(null, 3, 3);
        HSQuestion question = openNext(screen, HSQuestion.class);
        assertEquals("How do I change the font size?",
                ((TextView) view(question, "hs_questionText")).getText().toString());
    }

    @Test
    public void withoutReportingTheSearchFooterShowsOnlyWhenNothingMatches() {
        HSFaqs screen = openFaqs(false);
        EditText search = view(screen, "hs_searchBox");
        ListView results = view(screen, "hs_searchList");
        search.requestFocus();
        // With search focused and empty, all nine FAQs are listed. With reporting off, a match
        // shows only its row, and the footer appears only when nothing matches. That footer has no
        // view with id 7.
        assertEquals(9, results.getAdapter().getCount());

        search.setText("font");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("search", type(results, 0));

        search.setText("zebra");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("search-footer", type(results, 0));
        assertNull(results.getAdapter().getView(0, null, results).findViewById(7));
    }

    @Test
    public void withReportingTheSearchFooterAlwaysShowsAndReportsTheTypedText() {
        HSFaqs screen = openFaqs(true);
        EditText search = view(screen, "hs_searchBox");
        ListView results = view(screen, "hs_searchList");
        search.requestFocus();
        // With reporting on, the footer is always appended, giving ten rows for nine FAQs.
        assertEquals(10, results.getAdapter().getCount());

        search.setText("font");
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("search-footer", type(results, 1));

        // Clicking in the footer starts the issue form with the typed text as its message, then
        // clears the search box and hides the results list.
        results.getAdapter().getView(1, null, results).findViewById(7).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(HSAddIssue.class.getName(), report.getComponent().getClassName());
        assertEquals("font", report.getStringExtra("message"));
        assertEquals("", search.getText().toString());
        assertTrue(results.getVisibility() != View.VISIBLE);
    }
}
