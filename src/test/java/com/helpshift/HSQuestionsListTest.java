/*
 * Drives the screen that lists one FAQ section's questions against the local server that
 * SupportTestBase starts before each test. One test reaches the screen from the support list and
 * checks its header, its rows and the question it opens. The other opens it directly with a
 * section publish id missing from the data, and expects the failure toast.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HSQuestionsListTest extends SupportTestBase {

    /**
     * Looks the header view up by its resource name through view(), which resolves the name to an
     * id with HSRes.
     */
    private static String header(HSQuestionsList screen) {
        return ((TextView) view(screen, "hs_questionsListHeader")).getText().toString();
    }

    @Test
    public void showsTheSectionItIsGivenAndOpensAQuestion() throws Exception {
        HelpshiftActivity support = open(HelpshiftActivity.class,
                intent(HelpshiftActivity.class).putExtra("showConvOnReportIssue", false));
        ListView main = view(support, "hs_mainList");
        // The sections come from the server asynchronously, so the list is empty until waitFor has
        // idled the UI thread long enough for the answer to be handled.
        waitFor(() -> main.getAdapter().getCount() > 0);
        // Position 2 is the row titled Writing, as listsTheSections checks. Clicking it only
        // records the started intent; openNext then builds HSQuestionsList from that intent.
        main.performItemClick(null, 2, 2);
        HSQuestionsList screen = openNext(support, HSQuestionsList.class);
        ListView questions = view(screen, "hs_mainList");
        assertEquals("Writing", header(screen));
        assertEquals(4, questions.getAdapter().getCount());
        assertEquals("Why do some characters turn sideways?", rowText(questions, 1));

        // The row at position 1 is the question checked above. Its intent is read from the shadow
        // and not opened, and the question's JSON arrives as a string extra whose id must be 12.
        questions.performItemClick(null, 1, 1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HSQuestion.class.getName(), next.getComponent().getClassName());
        assertEquals("12", new JSONObject(next.getStringExtra("question")).getString("id"));
    }

    @Test
    public void toastsAnUnknownSectionPublishId() {
        // The request for the unknown section answers 404, and the screen reports the status in a
        // toast.
        open(HSQuestionsList.class, intent(HSQuestionsList.class).putExtra("sectionPublishId", "999"));
        // The toast appears only after the asynchronous answer is handled, so the test polls for
        // it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Request failed (404). Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
