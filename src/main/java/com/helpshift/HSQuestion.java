/*
 * Shows one FAQ question as a title plus an HTML body in a WebView, with like and dislike buttons
 * that record whether the answer helped. The question comes either as a JSON string extra or is
 * fetched by publish id through HSApiData, whose handlers call updateQuestionUI; that method
 * stores the title, body and id and then calls initWebView to build the page. Marking goes through
 * markQuestion with markHandler and markFailHandler, and the likeClicked and unlikeClicked flags
 * stop repeat requests. The WebView clients cache image responses in the external cache dir, send
 * http and https links to another activity, and move full-screen video into mCustomViewContainer,
 * which onBackPressed takes down again.
 */
package com.helpshift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.res.layout.LayoutUtils;
import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSErrors;
import com.helpshift.util.HSRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HSQuestion extends Activity {
    public static final String TAG = "HelpShiftDebug";
    /**
     * Static, so it is shared by every instance; onCreate fills it from resources before any
     * handler or updateQuestionUI reads it.
     */
    private static String FOUND_USEFUL;
    private static String FOUND_UNUSEFUL;
    private String faqId;
    private RelativeLayout buttonWrapper;
    private Button likeButton;
    private Button dislikeButton;
    /**
     * Set on click before the request goes out and reset only by markFailHandler, so the user can
     * retry after a failure; on success the buttons are hidden instead.
     */
    private Boolean likeClicked = false;
    private Boolean unlikeClicked = false;

    private TextView likeMessage;
    private TextView questionText;
    private WebView webViewBody;

    private HSApiData data;
    private ProgressDialog progressDialog;
    private HSStorage storage;
    private String titleText;
    private String bodyText;
    /**
     * mCustomViewContainer and mContentView are toggled so that one of them is visible at a time.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * Non-null only while a custom view is showing, which is how onBackPressed decides whether
     * back closes that view or the activity.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private RelativeLayout mContentView;
    private VideoView video;
    private LayoutUtils lu;

    /**
     * msg.obj is the Boolean that was passed to markQuestion: true shows the useful message and
     * pushes funnel event "h", false the other message and "u".
     */
    public Handler markHandler = new Handler() {
        public void handleMessage(Message msg) {
            if ((Boolean) msg.obj) {
                likeMessage.setText(HSQuestion.FOUND_USEFUL);
                HSFunnel.pushEvent("h");
            } else {
                likeMessage.setText(HSQuestion.FOUND_UNUSEFUL);
                HSFunnel.pushEvent("u");
            }

            // Hiding the buttons after a successful mark means the question cannot be marked a
            // second time from this screen.
            hideButtons();
        }
    };
    public Handler markFailHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The failure message carries a HashMap whose "status" entry holds the Integer status
            // code.
            HashMap<String, Object> fd = ((HashMap<String, Object>) (msg.obj));
            Integer status = (Integer) fd.get("status");
            HSErrors.showFailToast(status, progressDialog, HSQuestion.this);
            // Both flags are cleared so either button works again after a failed request.
            likeClicked = false;
            unlikeClicked = false;
        }
    };

    public Handler questionHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateQuestionUI((JSONObject) msg.obj);
        }
    };
    private Handler questionFailHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HashMap<String, Object> fd = ((HashMap<String, Object>) (msg.obj));
            Integer status = (Integer) fd.get("status");
            // A 404 only adds a debug log line; the toast below is shown for every status.
            if (status == 404) {
                Log.d(TAG, "Specified question does not exist");
            }
            HSErrors.showFailToast(status, progressDialog, HSQuestion.this);
            // Dismissed here because no page will load, so onPageFinished will never dismiss the
            // loading dialog opened in onResume.
            progressDialog.dismiss();
        }
    };

    private WebViewClient wvClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Closes the loading dialog once the question HTML has rendered.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean flag = false;
            // Returning true stops the WebView from loading http and https links itself and hands
            // them to an ACTION_VIEW intent; any other scheme returns false and stays in the
            // WebView.
            if ((url != null) && (url.startsWith("http://") || url.startsWith("https://"))) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                flag = true;
            }
            return flag;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String inputUrl) {
            URL url = null;
            File storagePath = getExternalCacheDir();

            try {
                url = new URL(inputUrl);
            } catch (MalformedURLException e) {
                Log.d(TAG, "MalformedURLException", e);
            }

            if (url != null) {
                File saveFile = new File(storagePath, inputUrl.replace("/", "_"));
                // On a hit the stream is returned with an empty MIME type and an empty encoding.
                if (saveFile.exists()) {
                    try {
                        // File already cached, return local version
                        return new WebResourceResponse("", "", new FileInputStream(saveFile));
                    } catch (FileNotFoundException e) {
                        Log.d(TAG, "FileNotFoundException", e);
                    }
                } // File not cached, and is an image, store it in the cache
                else if (isImage(url)) {
                    saveFile(url, saveFile);
                }
            }
            // Not served from the cache, load the url as per normal
            return super.shouldInterceptRequest(view, inputUrl);
        }
    };

    private WebChromeClient wcClient = new WebChromeClient() {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // Remember CustomViewCallback for onBackPressed
            mCustomViewCallback = callback;

            // A view can have only one parent, so the focused VideoView is removed from the frame
            // before being added to the container; addView would throw IllegalStateException
            // otherwise.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    // Remove VideoView from its current parent and add to this
                    // activity
                    video = (VideoView) frame.getFocusedChild();
                    frame.removeView(video);
                    mCustomViewContainer.addView(video);

                    // Replaces the progressDialog field with a video loading dialog, which
                    // onPrepared dismisses once playback can start.
                    progressDialog = ProgressDialog.show(HSQuestion.this, HSRes.getString(HSQuestion.this, "hs_dt_wait"), HSRes.getString(HSQuestion.this, "hs_dm_video_loading"));
                    progressDialog.setCancelable(true);

                    video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });

                    video.start();
                } else {
                    mCustomViewContainer.addView(view);
                }
            }

            // Swaps the screen from the question content to the custom view container.
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    };

    /**
     * Bottom padding goes back to 5 once the buttons are gone; updateQuestionUI sets it to 0 while
     * they are shown.
     */
    private void hideButtons() {
        likeButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        lu.setPadding(buttonWrapper, 0, 5, 0, 5);
    }

    @Override
    public void onResume() {
        // A dialog is created only when the field is null; onPause dismisses it but keeps the
        // reference, so a later resume shows no new dialog.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", HSRes.getString(this, "hs_dm_loading"));
            progressDialog.setCancelable(true);
        }

        // webViewBody stays null until initWebView runs, which needs the question data to have
        // arrived.
        if (webViewBody != null) {
            webViewBody.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (webViewBody != null) {
            webViewBody.onPause();
        }
        super.onPause();
    }

    /**
     * Matches the Content-Type header exactly against the set, so "image/png; charset=x" gives
     * false; a null type or any exception from opening the connection also gives false.
     */
    private boolean isImage(URL url) {
        Boolean isImage = false;
        final Set<String> mimeTypes = new HashSet<String>(Arrays.asList(new String[] { "image/jpeg", "image/png", "image/gif", "image/x-png", "image/x-citrix-pjpeg", "image/x-citrix-gif", "image/pjpeg" }));
        try {
            URLConnection con = url.openConnection();
            isImage = mimeTypes.contains(con.getContentType());

        } catch (Exception e) {
            Log.d(TAG, "openConnection() Exception :", e);
        }

        return isImage;
    }

    private void saveFile(URL url, File saveFile) {
        try {
            InputStream input = url.openStream();
            OutputStream output = null;
            try {
                output = new FileOutputStream(saveFile);
                // Copies in 500-byte chunks; read returns -1 at end of stream, which ends the
                // loop.
                byte[] buffer = new byte[500];
                int bytesRead = 0;
                while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                // output is null if the FileOutputStream could not be opened, so only input needs
                // closing then.
                if (output != null) {
                    output.close();
                }
                input.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "saveFile Exception :", e);
            // A partly written file would be served from the cache from then on.
            saveFile.delete();
        }
    }

    /**
     * Needs titleText and bodyText already set; called by updateQuestionUI on load and by
     * onBackPressed to rebuild the page after HTML5 video.
     */
    private void initWebView() {
        questionText = (TextView) findViewById(HSRes.getId(this, "id", "hs_questionText"));
        webViewBody = (WebView) findViewById(HSRes.getId(this, "id", "hs_webViewBody"));

        int webviewBgColorRefId = HSRes.getId(this, "attr", "hs_webviewBgColorRef");
        // The theme attribute points to a string resource, and Color.parseColor turns that string
        // into the background colour.
        int webviewBgColorId = getTheme().obtainStyledAttributes(new int[] { webviewBgColorRefId }).getResourceId(0, 0);

        String webviewBgColor = getResources().getString(webviewBgColorId);
        webViewBody.setBackgroundColor(Color.parseColor(webviewBgColor));

        WebSettings s = webViewBody.getSettings();
        s.setJavaScriptEnabled(true);
        // Plugin support is switched on only for API levels up to Honeycomb.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            s.setPluginState(PluginState.ON);
        }
        webViewBody.setWebViewClient(wvClient);
        webViewBody.setWebChromeClient(wcClient);

        int webviewTextColorRefId = HSRes.getId(this, "attr", "hs_webviewTextColorRef");
        int webviewTextColorId = getTheme().obtainStyledAttributes(new int[] { webviewTextColorRefId }).getResourceId(0, 0);
        // Drops the first three characters of the text colour string; for example "#FF333333"
        // becomes "333333", which goes into the body's TEXT attribute.
        String fontColor = getResources().getString(webviewTextColorId).substring(3);

        // The CSS caps images, objects and embeds at the page width, the script stretches the
        // first iframe to 100%, and the click listener cancels clicks on images so tapping one
        // does nothing.
        String webBodyText = "<html><head>"
                + "<style type=\"text/css\">img, object, embed { max-width: 100%; }"
                + "body { padding-left: 3px; padding-right: 3px;}" + "</style>" + "</head>"
                + "<body TEXT=\"" + fontColor + "\">" + bodyText + "</body>"
                + "<script language=\"javascript\">var iframe = document.getElementsByTagName (\"iframe\") [0]; if (iframe) { iframe.width = \"100%\"; iframe.style.width = \"100%\"; }"
                + "document.addEventListener('click',function(event) {if (event.target instanceof HTMLImageElement) { event.preventDefault(); event.stopPropagation(); }}, false);" + "</script>\u200b" + "</html>";

        questionText.setText(titleText);
        // With a null base URL the HTML is loaded with no site origin to resolve relative links
        // against.
        webViewBody.loadDataWithBaseURL(null, webBodyText, "text/html", "utf-8", null);

        // Puts the question content back on screen in case the custom view container was showing.
        mContentView.setVisibility(View.VISIBLE);
        mCustomViewContainer.setVisibility(View.GONE);
    }

    private void updateQuestionUI(JSONObject question) {
        try {
            titleText = question.getString("title");
            bodyText = question.getString("body");
            faqId = question.getString("id");

            // State 0 shows the buttons, 1 and -1 show the matching message, and any other value
            // leaves the buttons hidden and the message unchanged.
            if (storage.getMarkedState(faqId) == 0) {
                likeButton.setVisibility(View.VISIBLE);
                dislikeButton.setVisibility(View.VISIBLE);
                lu.setPadding(buttonWrapper, 0, 5, 0, 0);
            } else if (storage.getMarkedState(faqId) == 1) {
                likeMessage.setText(FOUND_USEFUL);
            } else if (storage.getMarkedState(faqId) == -1) {
                likeMessage.setText(FOUND_UNUSEFUL);
            }

            initWebView();
        } catch (JSONException e) {
            Log.d(TAG, "updateQuestionUI", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(HSRes.getId(this, "layout", "hs_question"));

        FOUND_USEFUL = HSRes.getString(this, "hs_found_useful_msg");
        FOUND_UNUSEFUL = HSRes.getString(this, "hs_found_unuseful_msg");

        data = new HSApiData(this);
        storage = data.storage;
        lu = new LayoutUtils(this);

        buttonWrapper = (RelativeLayout) findViewById(HSRes.getId(this, "id", "hs_buttonWrapper"));
        likeButton = (Button) findViewById(HSRes.getId(this, "id", "hs_likeButton"));
        // Both buttons start hidden; updateQuestionUI shows them only for a question that has not
        // been marked yet.
        likeButton.setVisibility(View.GONE);
        dislikeButton = (Button) findViewById(HSRes.getId(this, "id", "hs_dislikeButton"));
        dislikeButton.setVisibility(View.GONE);
        lu.setPadding(buttonWrapper, 0, 5, 0, 5);
        likeMessage = (TextView) findViewById(HSRes.getId(this, "id", "hs_likeMessage"));

        mContentView = (RelativeLayout) findViewById(HSRes.getId(this, "id", "hs_questionContent"));
        mCustomViewContainer = (FrameLayout) findViewById(HSRes.getId(this, "id", "hs_customViewContainer"));

        Bundle extras = getIntent().getExtras();

        // A "question" extra takes precedence over "questionPublishId"; with neither, nothing
        // loads.
        if (extras != null) {
            if (extras.get("question") != null) {
                try {
                    JSONObject questionData = new JSONObject((String) extras.get("question"));
                    updateQuestionUI(questionData);
                } catch (JSONException e) {
                    Log.d(TAG, e.toString(), e);
                }
            } else if (extras.get("questionPublishId") != null) {
                String questionPublishId = (String) extras.get("questionPublishId");
                // Asynchronous: questionHandler receives the JSONObject on success,
                // questionFailHandler the status map on failure.
                data.getQuestion(questionPublishId, questionHandler, questionFailHandler);
            }
        }

        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag drops further taps while a request is still pending.
                if (!likeClicked) {
                    likeClicked = true;
                    data.markQuestion(markHandler, markFailHandler, faqId, true);

                }
            }
        });

        dislikeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!unlikeClicked) {
                    unlikeClicked = true;
                    data.markQuestion(markHandler, markFailHandler, faqId, false);

                }
            }
        });

        // When the theme entry "hl" is "true", a logo image is added to the question footer.
        if (HSConfig.themeData.get("hl").equals("true")) {
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(HSDraw.getBitmapDrawable(this, HSImages.imagesMap.get("newHSLogo")));
            iv.setBackgroundResource(android.R.color.black);
            LinearLayout questionFooter = (LinearLayout) findViewById(HSRes.getId(this, "id", "hs_questionFooter"));
            questionFooter.addView(iv);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes any custom view, and closes the activity only when none is showing.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            // The callback's toString is checked for "HTML5VideoViewProxy", and in that case the
            // question page is rebuilt.
            if (mCustomViewCallback.toString().contains("HTML5VideoViewProxy")) {
                initWebView();
            }
            mCustomViewCallback = null;
            // Removes the moved VideoView or the custom view so the container is empty for the
            // next one.
            mCustomViewContainer.removeAllViews();
            mCustomViewContainer.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy is called on it.
        if (webViewBody != null) {
            webViewBody.freeMemory();
            webViewBody.removeAllViews();
            ((ViewGroup) webViewBody.getParent()).removeView(webViewBody);
            webViewBody.destroy();
        }
        super.onDestroy();
    }
}
