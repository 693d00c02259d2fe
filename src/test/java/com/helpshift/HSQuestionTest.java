/*
 * Tests the single FAQ screen: showing a question passed as JSON, marking it helpful, and
 * remembering that mark on reopen. It also checks the failure toast for an unknown publish id.
 * markUnhelpfulOnServer posts straight to the server, bypassing the client, to read the stored
 * counts.
 */
package com.helpshift;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.helpshift.util.HSRes;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import supportserver.SupportServer;

public class HSQuestionTest extends SupportTestBase {

    private static String text(HSQuestion screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private static int visibility(HSQuestion screen, String id) {
        return ((View) view(screen, id)).getVisibility();
    }

    /** Marks the FAQ unhelpful straight on the server and answers its counts. */
    private JSONObject markUnhelpfulOnServer(String faqId) throws Exception {
        // Sends a form-encoded POST carrying the app credentials; the reply is the FAQ's counts as
        // JSON.
        HttpURLConnection post = (HttpURLConnection) new URL(address + "/api/faqs/" + faqId + "/mark").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("app_id=" + APP_ID + "&api_key=" + API_KEY + "&helpful=false").getBytes("UTF-8"));
        return new JSONObject(new String(post.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void marksTheQuestionHelpfulOnTheServerAndRemembersIt() throws Exception {
        // Takes the second FAQ of the second section, the one later marked on the server as id 22.
        String faq = new JSONObject(SupportServer.defaultData()).getJSONArray("sections").getJSONObject(1)
                .getJSONArray("faqs").getJSONObject(1).toString();
        Intent intent = intent(HSQuestion.class).putExtra("question", faq);
        HSQuestion screen = open(HSQuestion.class, intent);
        assertEquals("How do I change the font size?", text(screen, "hs_questionText"));
        assertEquals(View.VISIBLE, visibility(screen, "hs_likeButton"));
        assertEquals(View.VISIBLE, visibility(screen, "hs_dislikeButton"));

        String thanks = HSRes.getString(screen, "hs_found_useful_msg");
        // After a like, the thanks message replaces both buttons. An unhelpful vote sent straight
        // to the server then reads helpful as 1, so the like reached the server once.
        view(screen, "hs_likeButton").performClick();
        waitFor(() -> text(screen, "hs_likeMessage").equals(thanks));
        assertEquals(View.GONE, visibility(screen, "hs_likeButton"));
        assertEquals(View.GONE, visibility(screen, "hs_dislikeButton"));
        assertEquals(1, markUnhelpfulOnServer("22").getInt("helpful"));

        // Reopening with the same intent shows the thanks and no buttons, since the mark is kept
        // in storage.
        HSQuestion again = open(HSQuestion.class, intent);
        assertEquals(thanks, text(again, "hs_likeMessage"));
        assertEquals(View.GONE, visibility(again, "hs_likeButton"));
        assertEquals(View.GONE, visibility(again, "hs_dislikeButton"));
    }

    @Test
    public void toastsAnUnknownQuestionPublishId() {
        open(HSQuestion.class, intent(HSQuestion.class).putExtra("questionPublishId", "9999"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown publish id fails with 404, which the screen reports through the shared
        // failure toast.
        assertEquals("Request failed (404). Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
