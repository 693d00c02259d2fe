package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.helpshift.res.values.HSConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app calls: install, the screens to open, and the user's details, breadcrumbs and
 * notification count. Bound to the activity it was created with.
 */
public class Helpshift {
	public static final String TAG = "HelpShiftDebug";
	private static final Set<Activity> screensInFront = new HashSet<Activity>();
	private static Application watchedApplication;

	private final Activity activity;
	private final HSApiData data;
	private final HSStorage storage;

	public Helpshift(Activity activity) {
		this.activity = activity;
		data = new HSApiData(activity);
		storage = data.storage;
		watchScreens(activity.getApplication());
	}

	/**
	 * Keeps the library's screens that are in front, for isForeground.
	 */
	private static synchronized void watchScreens(Application application) {
		if (watchedApplication == application) {
			return;
		}
		watchedApplication = application;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			private boolean isScreen(Activity a) {
				return a.getClass().getPackage().getName().equals("com.helpshift");
			}

			public void onActivityResumed(Activity a) {
				if (isScreen(a)) {
					screensInFront.add(a);
				}
			}

			public void onActivityPaused(Activity a) {
				screensInFront.remove(a);
			}

			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/**
	 * Keeps the credentials for HSApiClient, then fetches the server's config, stores it and applies
	 * it.
	 */
	public void install(Activity activity, String apiKey, String domain, String appId) {
		storage.setInstallCredentials(apiKey, domain, appId);
		data.fetchConfig(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				try {
					HSConfig.updateConfig((JSONObject) msg.obj);
				} catch (JSONException e) {
					Log.d(TAG, "install", e);
				}
			}
		}, null);
	}

	private static boolean flag(HashMap config, String key, boolean byDefault) {
		Object value = config == null ? null : config.get(key);
		return value == null ? byDefault : (Boolean) value;
	}

	/**
	 * The screens read these extras without a check, so each is always given.
	 */
	private Intent screen(Activity from, Class<?> screen, HashMap config) {
		Intent i = new Intent(from, screen);
		i.putExtra("showConvOnReportIssue", flag(config, "showConvOnReportIssue", false));
		i.putExtra("showReportIssue", flag(config, "showReportIssue", true));
		return i;
	}

	public void showSupport(Activity activity) {
		showSupport(activity, null);
	}

	public void showSupport(Activity activity, HashMap config) {
		activity.startActivity(screen(activity, HelpshiftActivity.class, config));
	}

	public void showFaqs(Activity activity) {
		showFaqs(activity, null);
	}

	public void showFaqs(Activity activity, HashMap config) {
		activity.startActivity(screen(activity, HSFaqs.class, config));
	}

	public void showReportIssue(Activity activity) {
		showReportIssue(activity, null);
	}

	/**
	 * Opens the issue form on its own: once the issue is filed it closes, or opens the
	 * conversation when showConvOnReportIssue is set.
	 */
	public void showReportIssue(Activity activity, HashMap config) {
		Intent i = screen(activity, HSAddIssue.class, config);
		i.putExtra("decomp", true);
		activity.startActivity(i);
	}

	public void showSection(Activity activity, String sectionPublishId) {
		Intent i = screen(activity, HSQuestionsList.class, null);
		i.putExtra("sectionPublishId", sectionPublishId);
		activity.startActivity(i);
	}

	public void showQuestion(Activity activity, String questionPublishId) {
		Intent i = screen(activity, HSQuestion.class, null);
		i.putExtra("questionPublishId", questionPublishId);
		activity.startActivity(i);
	}

	public void showInbox(Activity activity) {
		activity.startActivity(screen(activity, HSInbox.class, null));
	}

	/**
	 * Opens the conversation of the issue that the push notification names in "issue_id".
	 */
	public void showSupportOnPush(Intent pushIntent) {
		Intent i = screen(activity, HSMessages.class, null);
		i.putExtra("issueId", pushIntent.getStringExtra("issue_id"));
		activity.startActivity(i);
	}

	public void setUsername(String name) {
		storage.setUsername(name);
	}

	public void setEmail(String email) {
		storage.setEmail(email);
	}

	public void setDeviceIdentifier(String deviceIdentifier) {
		storage.setDeviceIdentifier(deviceIdentifier);
	}

	public void setDeviceToken(String deviceToken) {
		storage.setDeviceToken(deviceToken);
		data.updateUAToken();
	}

	public void leaveBreadCrumb(String breadCrumb) {
		storage.leaveBreadCrumb(breadCrumb);
	}

	public void clearBreadCrumbs() {
		storage.clearBreadCrumbs();
	}

	public void clearUserData() {
		storage.clearUserData();
	}

	public boolean isForeground() {
		return !screensInFront.isEmpty();
	}

	/**
	 * The agent messages not yet seen, over the stored issues.
	 */
	public Integer getNotificationCount() {
		JSONArray issues = storage.getIssues();
		int count = 0;
		for (int i = 0; i < issues.length(); i++) {
			count += issues.optJSONObject(i).optInt("newMessagesCnt", 0);
		}
		return count;
	}

	/**
	 * Fetches the issues first, then answers success with a Bundle whose "value" is the count; with
	 * no identity stored there are no issues and the count is 0; a failed fetch calls failure.
	 */
	public void getNotificationCount(final Handler success, Handler failure) {
		Handler counted = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				Bundle count = new Bundle();
				count.putInt("value", getNotificationCount());
				Message answer = success.obtainMessage();
				answer.obj = count;
				success.sendMessage(answer);
			}
		};
		if (TextUtils.isEmpty(storage.getIdentity())) {
			counted.sendMessage(counted.obtainMessage());
		} else {
			data.getAllIssues(counted, failure);
		}
	}
}
