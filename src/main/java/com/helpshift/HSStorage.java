package com.helpshift;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the library keeps on the device, in one SharedPreferences file: the install credentials,
 * the server's config, the FAQs last fetched, the user's identity and details, the issues with
 * their conversations, the FAQ marks, the breadcrumbs and the agent messages already seen.
 */
public class HSStorage {
	public static final String TAG = "HelpShiftDebug";
	private final SharedPreferences prefs;

	public HSStorage(Context context) {
		prefs = context.getSharedPreferences("HSJsonData", Context.MODE_PRIVATE);
	}

	private String get(String key) {
		return prefs.getString(key, null);
	}

	private void set(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	private JSONArray getArray(String key) {
		try {
			return new JSONArray(prefs.getString(key, "[]"));
		} catch (JSONException e) {
			Log.d(TAG, key, e);
			return new JSONArray();
		}
	}

	public void setInstallCredentials(String apiKey, String domain, String appId) {
		prefs.edit().putString("apiKey", apiKey).putString("domain", domain).putString("appId", appId).commit();
	}

	public String getApiKey() {
		return get("apiKey");
	}

	public String getDomain() {
		return get("domain");
	}

	public String getAppId() {
		return get("appId");
	}

	public JSONObject getConfig() {
		try {
			return new JSONObject(prefs.getString("config", "{}"));
		} catch (JSONException e) {
			Log.d(TAG, "config", e);
			return new JSONObject();
		}
	}

	public void setConfig(JSONObject config) {
		set("config", config.toString());
	}

	public JSONArray getFaqs() {
		return getArray("faqs");
	}

	public void storeFaqs(JSONArray sections) {
		set("faqs", sections.toString());
	}

	public String getIdentity() {
		return get("identity");
	}

	public void setIdentity(String identity) {
		set("identity", identity);
	}

	public String getUsername() {
		return get("username");
	}

	public void setUsername(String username) {
		set("username", username);
	}

	public String getEmail() {
		return get("email");
	}

	public void setEmail(String email) {
		set("email", email);
	}

	public String getDeviceIdentifier() {
		return get("deviceIdentifier");
	}

	public void setDeviceIdentifier(String deviceIdentifier) {
		set("deviceIdentifier", deviceIdentifier);
	}

	public String getDeviceToken() {
		return get("deviceToken");
	}

	public void setDeviceToken(String deviceToken) {
		set("deviceToken", deviceToken);
	}

	public JSONArray getBreadCrumbs() {
		return getArray("breadCrumbs");
	}

	public void leaveBreadCrumb(String breadCrumb) {
		set("breadCrumbs", getBreadCrumbs().put(breadCrumb).toString());
	}

	public void clearBreadCrumbs() {
		prefs.edit().remove("breadCrumbs").commit();
	}

	/**
	 * 1 when the FAQ was marked helpful, -1 when unhelpful, 0 when it was not marked.
	 */
	public int getMarkedState(String faqId) {
		return prefs.getInt("marked/" + faqId, 0);
	}

	public void setMarkedState(String faqId, int state) {
		prefs.edit().putInt("marked/" + faqId, state).commit();
	}

	public JSONArray getIssues() {
		return getArray("issues");
	}

	public String getIssuesTs() {
		return get("issuesTs");
	}

	public void setIssuesTs(String ts) {
		set("issuesTs", ts);
	}

	/**
	 * Merges the issues into those stored, by "id": a known issue is replaced, a new one added.
	 * Each stored issue then carries "newMessagesCnt", its agent messages not yet seen.
	 */
	public void storeIssues(JSONArray issues) {
		synchronized (HSStorage.class) {
			JSONArray stored = getIssues();
			Set<String> seen = getSeen();
			try {
				for (int i = 0; i < issues.length(); i++) {
					JSONObject issue = issues.getJSONObject(i);
					int at = stored.length();
					for (int j = 0; j < stored.length(); j++) {
						if (stored.getJSONObject(j).getString("id").equals(issue.getString("id"))) {
							at = j;
						}
					}
					stored.put(at, issue);
				}
				for (int i = 0; i < stored.length(); i++) {
					JSONObject issue = stored.getJSONObject(i);
					issue.put("newMessagesCnt", unseenAgentMessages(issue, seen));
				}
			} catch (JSONException e) {
				Log.d(TAG, "storeIssues", e);
			}
			set("issues", stored.toString());
		}
	}

	/**
	 * Counts every agent message of the issue as seen, so that it no longer counts as new.
	 */
	public void markSeen(String issueId) {
		synchronized (HSStorage.class) {
			JSONArray stored = getIssues();
			Set<String> seen = getSeen();
			try {
				for (int i = 0; i < stored.length(); i++) {
					JSONObject issue = stored.getJSONObject(i);
					if (issue.getString("id").equals(issueId)) {
						JSONArray messages = issue.getJSONArray("messages");
						for (int j = 0; j < messages.length(); j++) {
							JSONObject message = messages.getJSONObject(j);
							if (message.getString("origin").equals("admin")) {
								seen.add(message.getString("id"));
							}
						}
						issue.put("newMessagesCnt", 0);
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "markSeen", e);
			}
			prefs.edit().putString("seenMessages", new JSONArray(seen).toString()).putString("issues", stored.toString()).commit();
		}
	}

	private Set<String> getSeen() {
		JSONArray seenMessages = getArray("seenMessages");
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < seenMessages.length(); i++) {
			seen.add(seenMessages.optString(i));
		}
		return seen;
	}

	private int unseenAgentMessages(JSONObject issue, Set<String> seen) throws JSONException {
		JSONArray messages = issue.getJSONArray("messages");
		int count = 0;
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			if (message.getString("origin").equals("admin")
					&& !seen.contains(message.getString("id"))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Forgets the user: name, email, identity, issues, what was seen of them, and breadcrumbs.
	 */
	public void clearUserData() {
		prefs.edit().remove("username").remove("email").remove("identity").remove("issues")
				.remove("issuesTs").remove("seenMessages").remove("breadCrumbs").commit();
	}
}
