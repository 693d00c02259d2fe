package com.helpshift;

import android.content.Context;
import android.os.Build;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.helpshift.exceptions.IdentityException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screens' requests: each goes to the server through client, keeps what it must in storage,
 * and answers the given handlers (see HSApiClient).
 */
public class HSApiData {
	public static final String TAG = "HelpShiftDebug";
	public HSStorage storage;
	public HSApiClient client;
	private Context context;

	public HSApiData(Context context) {
		this.context = context;
		storage = new HSStorage(context);
		client = new HSApiClient(storage);
	}

	private static final HSApiClient.Reply RESPONSE = new HSApiClient.Reply() {
		public Object read(String body) throws JSONException {
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("response", new JSONObject(body));
			return result;
		}
	};

	/**
	 * An answer that is a whole issue: it is stored, then handed on.
	 */
	private final HSApiClient.Reply issueReply = new HSApiClient.Reply() {
		public Object read(String body) throws JSONException {
			JSONObject issue = new JSONObject(body);
			storage.storeIssues(new JSONArray().put(issue));
			return issue;
		}
	};

	private final HSApiClient.Reply issuesReply = new HSApiClient.Reply() {
		public Object read(String body) throws JSONException {
			JSONObject answer = new JSONObject(body);
			JSONArray issues = answer.getJSONArray("issues");
			storage.storeIssues(issues);
			storage.setIssuesTs(answer.getString("ts"));
			return issues;
		}
	};

	private HashMap<String, String> params(String... keysAndValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	private static String path(String first, String id, String rest) {
		return first + Uri.encode(id) + rest;
	}

	public void fetchConfig(Handler success, Handler failure) {
		client.get("/config", params(), success, failure, new HSApiClient.Reply() {
			public Object read(String body) throws JSONException {
				JSONObject config = new JSONObject(body);
				storage.setConfig(config);
				return config;
			}
		});
	}

	public void getFaqs(Handler success, Handler failure) {
		client.get("/faqs", params(), success, failure, new HSApiClient.Reply() {
			public Object read(String body) throws JSONException {
				JSONArray sections = new JSONArray(body);
				storage.storeFaqs(sections);
				return sections;
			}
		});
	}

	/**
	 * Every FAQ of the sections last fetched.
	 */
	public ArrayList<JSONObject> getAllFaqs() {
		ArrayList<JSONObject> faqs = new ArrayList<JSONObject>();
		JSONArray sections = storage.getFaqs();
		for (int i = 0; i < sections.length(); i++) {
			JSONArray sectionFaqs = sections.optJSONObject(i).optJSONArray("faqs");
			for (int j = 0; j < sectionFaqs.length(); j++) {
				faqs.add(sectionFaqs.optJSONObject(j));
			}
		}
		return faqs;
	}

	/**
	 * The FAQs last fetched whose title or body holds the query, case ignored.
	 */
	public ArrayList<JSONObject> localFaqSearch(String query) {
		String needle = query.toLowerCase(Locale.ROOT);
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject faq : getAllFaqs()) {
			if (faq.optString("title").toLowerCase(Locale.ROOT).contains(needle)
					|| faq.optString("body").toLowerCase(Locale.ROOT).contains(needle)) {
				found.add(faq);
			}
		}
		return found;
	}

	public void getQuestion(String publishId, Handler success, Handler failure) {
		client.get(path("/faqs/", publishId, ""), params(), success, failure, new HSApiClient.Reply() {
			public Object read(String body) throws JSONException {
				return new JSONObject(body);
			}
		});
	}

	/**
	 * Marks the FAQ helpful or not; once the server has it, getMarkedState gives 1 or -1 and the
	 * success handler gets the Boolean.
	 */
	public void markQuestion(Handler success, Handler failure, final String faqId, final boolean helpful) {
		client.post(path("/faqs/", faqId, "/mark"), params("helpful", String.valueOf(helpful)), success, failure,
				new HSApiClient.Reply() {
					public Object read(String body) throws JSONException {
						storage.setMarkedState(faqId, helpful ? 1 : -1);
						return helpful;
					}
				});
	}

	public String getDeviceIdentifier() {
		String deviceId = storage.getDeviceIdentifier();
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Finds this device's profile; the failure handler gets status 404 when it has none.
	 */
	public void profileExistsP(Handler success, Handler failure) {
		client.get("/profiles", params("device_id", getDeviceIdentifier()), success, failure, RESPONSE);
	}

	public void registerProfile(Handler success, Handler failure, String name, String email, String deviceId) {
		client.post("/profiles", params("name", name, "email", email, "device_id", deviceId), success, failure,
				RESPONSE);
	}

	/**
	 * Files an issue for the stored identity, with the device's details and the breadcrumbs when
	 * addInfo is set.
	 */
	public void createIssue(Handler success, Handler failure, String text, Boolean addInfo) throws IdentityException {
		String identity = storage.getIdentity();
		if (TextUtils.isEmpty(identity)) {
			throw new IdentityException("No identity is stored");
		}
		String meta = null;
		if (addInfo) {
			try {
				JSONObject device = new JSONObject().put("platform", "android").put("os_version", Build.VERSION.RELEASE)
						.put("model", Build.MODEL).put("package", context.getPackageName());
				meta = new JSONObject().put("device", device).put("breadcrumbs", storage.getBreadCrumbs()).toString();
			} catch (JSONException e) {
				android.util.Log.d(TAG, "createIssue", e);
			}
		}
		client.post("/issues", params("profile_id", identity, "message", text, "meta", meta), success, failure,
				RESPONSE);
	}

	/**
	 * Without a stored identity only the failure handler is called, with no status; else as
	 * getAllIssues.
	 */
	public void getIssues(Handler success, Handler failure) {
		if (TextUtils.isEmpty(storage.getIdentity())) {
			failure.sendMessage(failure.obtainMessage());
		} else {
			getAllIssues(success, failure);
		}
	}

	/**
	 * Fetches all of this profile's issues, stores them and moves the issues time stamp on.
	 */
	public void getAllIssues(Handler success, Handler failure) {
		client.get("/issues", params("profile_id", storage.getIdentity()), success, failure, issuesReply);
	}

	/**
	 * Fetches the issues changed since the stored time stamp, stores them and moves it on.
	 */
	public void getLatestIssues(Handler success, Handler failure) throws JSONException {
		client.get("/issues", params("profile_id", storage.getIdentity(), "since", storage.getIssuesTs()), success,
				failure, issuesReply);
	}

	/**
	 * Sends the user's reply into the issue: plain text ("txt"), or the answer ("ca", "cr", "ar")
	 * to the agent message refers.
	 */
	public void sendMessage(Handler success, Handler failure, String issueId, String body, String type, String refers) {
		client.post(path("/issues/", issueId, "/messages"),
				params("profile_id", storage.getIdentity(), "body", body, "type", type, "refers", refers), success,
				failure, issueReply);
	}

	public void sendScreenshot(Handler success, Handler failure, String issueId, File image, String body, String refers) {
		client.upload(path("/issues/", issueId, "/screenshot"),
				params("profile_id", storage.getIdentity(), "body", body, "refers", refers), image, success, failure,
				issueReply);
	}

	/**
	 * Sends the device token set through the module, with the identity, when there is one.
	 */
	public void updateUAToken() {
		String identity = storage.getIdentity();
		String token = storage.getDeviceToken();
		if (!TextUtils.isEmpty(identity) && !TextUtils.isEmpty(token)) {
			client.post("/tokens", params("profile_id", identity, "token", token), null, null, RESPONSE);
		}
	}

	/**
	 * Sends the action events that HSFunnel kept, and clears them.
	 */
	public void reportActionEvents() {
		JSONArray events = HSFunnel.takeEvents();
		if (events.length() > 0) {
			client.post("/events", params("device_id", getDeviceIdentifier(), "profile_id", storage.getIdentity(),
					"events", events.toString()), null, null, RESPONSE);
		}
	}
}
