/*
 * Shows one issue's conversation and lets the user reply. The rows are rebuilt by refreshMessages
 * from the issue held in HSStorage. Each network answer is stored by HSApiData's reply before the
 * handler that triggers a refresh runs. onResume refreshes from storage, fetches all issues, and
 * starts a looper thread that fetches the latest issues every three seconds; onPause and a failed
 * poll stop that thread. Answers to agent requests move through replyStates, which addRows reads
 * to choose each row kind. A picked screenshot waits in the app's files under the request id until
 * the server's answer names the sent message.
 */
package com.helpshift;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.customadapters.MessagesAdapter;
import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSErrors;
import com.helpshift.util.HSRes;
import com.helpshift.viewstructs.HSMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation of the issue in "issueId": the user sends text and answers the agent's requests
 * (confirm the problem is solved, send a screenshot, review the app). The issues are fetched in
 * full when it opens, then new messages are polled for as in the inbox, and what is shown here
 * counts as seen. Opened after filing an issue ("newIssue"), leaving it answers "callFinish", so
 * that the issue form closes too.
 */
public class HSMessages extends Activity {
	public static final String TAG = "HelpShiftDebug";
	private static final int SELECT_IMAGE_REQUEST_CODE = 2;
	private static final int COPY_MENU_ITEM = 1;
	/**
	 * This value is in seconds; the poller multiplies it by 1000 for postDelayed.
	 */
	private final int ISSUE_POLL_DURATION = 3;

	private HSApiData data;
	private HSStorage storage;
	private String issueId;
	private ArrayList<HSMsg> messagesList = new ArrayList<HSMsg>();
	private MessagesAdapter messagesAdapter;
	private EditText messageText;
	/**
	 * Both poller fields are volatile because the poller thread writes the handler and reads the
	 * thread field, while the UI thread clears them.
	 */
	private volatile Handler pollerThreadHandler;
	private volatile Thread pollerThread;
	private String textToCopy;

	// An agent request whose answer is under way: "sending", or for a screenshot request
	// "processing" (the picked image is being copied) and "preview" (it waits for Done).
	private HashMap<String, String> replyStates = new HashMap<String, String>();
	/**
	 * Set when the picker opens so that onActivityResult knows which request the image answers.
	 * Only one pick is tracked at a time.
	 */
	private String imageRequestId;

	/**
	 * Created with the activity on the UI thread, so it is bound to the main looper. The poller
	 * and request threads reach the UI through it.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			refreshMessages();
		}
	};

	private Handler failureHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The status is -1 for an unreachable server, otherwise the HTTP status, as
			// HSApiClient fills it.
			Integer status = (Integer) ((HashMap) msg.obj).get("status");
			HSErrors.showFailToast(status, null, HSMessages.this);
		}
	};

	private Handler pollerFailHandler = new Handler() {
		public void handleMessage(Message msg) {
			Integer status = (Integer) ((HashMap) msg.obj).get("status");
			HSErrors.showFailToast(status, null, HSMessages.this);
			// A failed poll stops polling until the next onResume, so an error gives one toast
			// rather than one every three seconds.
			killPoller();
		}
	};

	/**
	 * Answers for the agent request requestId: once sent, or failed, the request leaves its
	 * in-progress row.
	 */
	private Handler replySentHandler(final String requestId) {
		// Each request gets its own handler, so only that request's state is cleared.
		return new Handler() {
			public void handleMessage(Message msg) {
				replyStates.remove(requestId);
				refreshMessages();
			}
		};
	}

	private Handler replyFailHandler(final String requestId) {
		return new Handler() {
			public void handleMessage(Message msg) {
				replyStates.remove(requestId);
				// The state is cleared first so that the refresh brings back the request's button
				// row, letting the user try again.
				failureHandler.handleMessage(msg);
				refreshMessages();
			}
		};
	}

	private File screenshotFile(String messageId) {
		// There is one file per message id. A picked image sits under "pending_" plus the request
		// id until the sent message's id is known.
		return new File(getFilesDir(), "hs_screenshot_" + messageId);
	}

	private static String formatDate(String timestamp) {
		// Server times are read as UTC with milliseconds and shown in local time. Text that does
		// not start with this pattern is shown unchanged.
		SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		server.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(server.parse(timestamp));
		} catch (ParseException e) {
			return timestamp;
		}
	}

	private JSONObject storedIssue() throws JSONException {
		JSONArray issues = storage.getIssues();
		for (int i = 0; i < issues.length(); i++) {
			if (issues.getJSONObject(i).getString("id").equals(issueId)) {
				return issues.getJSONObject(i);
			}
		}
		// Returns null while the issue is not stored yet, for example before the first fetch
		// answers; refreshMessages then shows no rows.
		return null;
	}

	/**
	 * Rebuilds the rows from the stored issue; its agent messages now count as seen.
	 */
	private void refreshMessages() {
		messagesList.clear();
		try {
			// Marking runs on every refresh, including those from the poller, so messages that
			// arrive while the screen is open count as seen.
			storage.markSeen(issueId);
			JSONObject issue = storedIssue();
			JSONArray messages = issue == null ? new JSONArray() : issue.getJSONArray("messages");
			HashMap<String, String> answered = new HashMap<String, String>();
			// The first pass maps each answered request id to the id of the message that answers
			// it. addRows only checks whether a key is present.
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				if (message.has("refers")) {
					answered.put(message.getString("refers"), message.getString("id"));
				}
			}
			// The second pass follows the stored order, so each answer appears where the server
			// placed it.
			for (int i = 0; i < messages.length(); i++) {
				addRows(messages.getJSONObject(i), answered);
			}
		} catch (JSONException e) {
			Log.d(TAG, "refreshMessages", e);
		}
		messagesAdapter.notifyDataSetChanged();
	}

	private void addRows(JSONObject message, HashMap<String, String> answered) throws JSONException {
		String id = message.getString("id");
		String type = message.getString("type");
		String body = message.getString("body");
		String date = formatDate(message.getString("created_at"));
		String state = replyStates.get(id);
		String row;
		if (message.getString("origin").equals("mobile")) {
			if (type.equals("txt")) {
				row = "txtMobile";
				// Only the user's own text is escaped and given <br/> line breaks; agent text
				// ("txtAdmin") is passed on as it is.
				body = TextUtils.htmlEncode(body).replace("\n", "<br/>");
			} else {
				row = type;
			}
		} else if (type.equals("txt")) {
			row = "txtAdmin";
		} else if (answered.containsKey(id)) {
			row = type;
		} else if ("sending".equals(state)) {
			// While sending, type "abc" gives "inProgressAbc". "rsc" keeps its own row, and a
			// progress row is added below it.
			row = type.equals("rsc") ? "rsc" : "inProgress" + type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1);
		} else if ("processing".equals(state)) {
			row = "inProgressRsc";
		} else if ("preview".equals(state)) {
			row = "previewRsc";
		} else {
			// With no answer and no state, type "abc" gives "btnContainerAbc", the row that waits
			// for the user's button press.
			row = "btnContainer" + type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1);
		}
		boolean waitingForUser = row.startsWith("btnContainer") || row.equals("previewRsc");
		// A sent screenshot ("sc") uses the file named by its own id. Every other row points at
		// the pending file for its id, which exists only after an image is picked.
		File screenshot = screenshotFile(type.equals("sc") ? id : "pending_" + id);
		messagesList.add(new HSMsg(id, row, body, date, screenshot.getPath(), waitingForUser));
		if (row.equals("rsc") && "sending".equals(state)) {
			messagesList.add(new HSMsg(id, "inProgressSc", HSRes.getString(this, "hs_screenshot_msg"), date,
					screenshot.getPath(), false));
		}
	}

	/**
	 * Answers the confirmation request that id names.
	 */
	public void replyConfirmation(String id, boolean accepted, int position) {
		// The state is set and the rows refreshed before the request, so the buttons give way to a
		// progress row at once.
		replyStates.put(id, "sending");
		refreshMessages();
		// The answer carries refers = id. Once the stored issue holds it, addRows treats the
		// request as answered.
		data.sendMessage(replySentHandler(id), replyFailHandler(id), issueId,
				HSRes.getString(this, accepted ? "hs_solved_btn" : "hs_unsolved_btn"), accepted ? "ca" : "cr",
				id);
	}

	/**
	 * Opens the app's store page and tells the agent that the user went to review.
	 */
	public void replyReview(String id, int position) {
		replyStates.put(id, "sending");
		refreshMessages();
		// The store page opens straight away, whether or not the message is later sent.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		data.sendMessage(replySentHandler(id), replyFailHandler(id), issueId,
				HSRes.getString(this, "hs_reviewed_msg"), "ar", id);
	}

	/**
	 * Lets the user pick the image that answers the screenshot request at position.
	 */
	public void selectImagePopup(int position) {
		// position indexes messagesList, the same list the adapter shows.
		imageRequestId = messagesList.get(position).id;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, SELECT_IMAGE_REQUEST_CODE);
	}

	/**
	 * Sends the picked image that the preview at position shows.
	 */
	public void attachImage(int position) {
		final String requestId = messagesList.get(position).id;
		replyStates.put(requestId, "sending");
		refreshMessages();
		data.sendScreenshot(new Handler() {
			public void handleMessage(Message msg) {
				// The returned issue is searched for the message that refers to this request. The
				// pending file is renamed to that message's id so its "sc" row can find it.
				JSONArray messages = ((JSONObject) msg.obj).optJSONArray("messages");
				for (int i = 0; i < messages.length(); i++) {
					JSONObject message = messages.optJSONObject(i);
					if (requestId.equals(message.optString("refers"))) {
						screenshotFile("pending_" + requestId).renameTo(screenshotFile(message.optString("id")));
					}
				}
				replyStates.remove(requestId);
				refreshMessages();
			}
		}, replyFailHandler(requestId), issueId, screenshotFile("pending_" + requestId),
				HSRes.getString(this, "hs_screenshot_msg"), requestId);
	}

	/**
	 * Copies the picked image into the app's files off the UI thread, then shows its preview.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled pick, another request code or a missing intent leaves the request's state as
		// it was.
		if (requestCode != SELECT_IMAGE_REQUEST_CODE || resultCode != RESULT_OK || intent == null) {
			return;
		}
		// Captured now, because imageRequestId changes if another pick starts before this copy
		// ends.
		final String requestId = imageRequestId;
		final Uri image = intent.getData();
		final File pending = screenshotFile("pending_" + requestId);
		replyStates.put(requestId, "processing");
		refreshMessages();
		final Handler copiedHandler = new Handler() {
			public void handleMessage(Message msg) {
				// A finished copy moves the request to "preview", where it waits for attachImage.
				// A failed copy clears the state so the button row comes back.
				if ((Boolean) msg.obj) {
					replyStates.put(requestId, "preview");
				} else {
					replyStates.remove(requestId);
				}
				refreshMessages();
			}
		};
		new Thread(new Runnable() {
			public void run() {
				boolean copied = false;
				try {
					InputStream in = getContentResolver().openInputStream(image);
					// The copy overwrites any earlier pending file for the same request.
					OutputStream out = new FileOutputStream(pending);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) >= 0) {
							out.write(buffer, 0, n);
						}
						copied = true;
					} finally {
						out.close();
						in.close();
					}
				} catch (IOException e) {
					Log.d(TAG, "copy screenshot", e);
				}
				// The Boolean result reaches the UI thread through copiedHandler.
				copiedHandler.sendMessage(copiedHandler.obtainMessage(0, copied));
			}
		}).start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The view is cast to a TextView, and its text is kept until the copy item is picked.
		textToCopy = ((TextView) v).getText().toString();
		menu.add(0, COPY_MENU_ITEM, 0, HSRes.getString(this, "copy"));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != COPY_MENU_ITEM) {
			return super.onContextItemSelected(item);
		}
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("message", textToCopy));
		return true;
	}

	private void startPoller() {
		// Any earlier poller is stopped first, so only the thread started here keeps polling.
		killPoller();
		pollerThread = new Thread(new Runnable() {
			public void run() {
				// The thread gets its own looper so that delayed posts can drive the polling.
				Looper.prepare();
				final Handler poller = new Handler() {
					public void handleMessage(Message msg) {
						// This handler is the success handler of each fetch. Because the reply has
						// already stored the issues, it only asks the UI thread to refresh.
						refreshHandler.sendMessage(refreshHandler.obtainMessage());
					}
				};
				pollerThreadHandler = poller;
				poller.post(new Runnable() {
					public void run() {
						// killPoller clears pollerThread, so an old thread finds it is no longer
						// current and quits its own looper on its next tick.
						if (pollerThread != Thread.currentThread()) {
							Looper.myLooper().quit();
							return;
						}
						try {
							data.getLatestIssues(poller, pollerFailHandler);
						} catch (JSONException e) {
							Log.d(TAG, "get issues", e);
						}
						// The next poll is scheduled three seconds after this one is sent, not
						// after it is answered, so slow answers can overlap.
						poller.postDelayed(this, 1000 * ISSUE_POLL_DURATION);
					}
				});
				Looper.loop();
			}
		});
		pollerThread.start();
	}

	private void killPoller() {
		pollerThread = null;
		if (pollerThreadHandler != null) {
			// Quitting the looper drops the delayed poll still queued on it.
			pollerThreadHandler.getLooper().quit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		data = new HSApiData(this);
		storage = data.storage;
		issueId = getIntent().getStringExtra("issueId");
		setContentView(HSRes.getId(this, "layout", "hs_messages"));
		if (HSConfig.themeData.get("hl").equals("true")) {
			LinearLayout footer = (LinearLayout) findViewById(HSRes.getId(this, "id", "hs_messagesFooter"));
			ImageView iv = new ImageView(this);
			iv.setImageDrawable(HSDraw.getBitmapDrawable(this, HSImages.imagesMap.get("newHSLogo")));
			iv.setBackgroundResource(android.R.color.black);
			footer.addView(iv);
		}
		messagesAdapter = new MessagesAdapter(this, android.R.layout.simple_list_item_1, messagesList);
		((ListView) findViewById(HSRes.getId(this, "id", "hs_messagesList"))).setAdapter(messagesAdapter);
		messageText = (EditText) findViewById(HSRes.getId(this, "id", "hs_messageText"));
		Button sendButton = (Button) findViewById(HSRes.getId(this, "id", "hs_sendMessageBtn"));
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = messageText.getText().toString().trim();
				if (text.length() > 0) {
					messageText.setText("");
					// The box is cleared at once. The sent text appears once the server answers
					// and the reply has stored the issue.
					data.sendMessage(refreshHandler, failureHandler, issueId, text, "txt", null);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rows come from storage first, so the screen is not empty while the full fetch is under
		// way.
		refreshMessages();
		data.getAllIssues(refreshHandler, failureHandler);
		startPoller();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Polling runs only between onResume and onPause.
		killPoller();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super, so it is in place when the activity finishes.
		if (getIntent().getBooleanExtra("newIssue", false)) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("callFinish", true);
			setResult(RESULT_OK, returnIntent);
		}
		super.onBackPressed();
	}
}
