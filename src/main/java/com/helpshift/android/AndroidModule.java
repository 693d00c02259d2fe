/*
 * Exposes one Helpshift instance to Titanium JavaScript as a module. The instance is built once in
 * the constructor from the context's activity. Most public methods forward to it, passing the
 * activity held in the stored TiContext for calls that open a screen. The async notification count
 * is the one path that returns data through a module event instead of a return value.
 */
package com.helpshift.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.helpshift.Helpshift;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiContext;

public class AndroidModule extends KrollModule {

	// Standard Debugging variables
	private static final String LCAT = "HSModule";
	private static final boolean DBG = TiConfig.LOGD;
	private TiContext tiContext;
	private Helpshift helpshift;

	public AndroidModule(TiContext tiContext) {
		super(tiContext);
		this.tiContext = tiContext;
		// Built once per module instance, so every later call shares the same Helpshift object and
		// any user data set on it.
		helpshift = new Helpshift(tiContext.getActivity());
	}

	public static void onAppCreate(TiApplication app) {
	}

	// Methods
	public void install(String appID, String domain, String apiKey) {
		Log.d(LCAT, "INSTALLING THE MODULE *****************");
		// The SDK takes the arguments as apiKey, domain, appID, which is the reverse of this
		// method's parameter order.
		helpshift.install(tiContext.getActivity(), apiKey, domain, appID);
	}

	public void showSupport() {
		helpshift.showSupport(tiContext.getActivity());
	}

	public void showSupportOnPush(String issue_id) {
		// The push intent carries only the "issue_id" extra; no action or component is set on it.
		Intent pushIntent = new Intent();
		pushIntent.putExtra("issue_id", issue_id);
		helpshift.showSupportOnPush(pushIntent);
	}

	public void showSupportWithConfig(HashMap config) {
		helpshift.showSupport(tiContext.getActivity(), config);
	}

	public void reportIssue() {
		helpshift.showReportIssue(tiContext.getActivity());
	}

	public void reportIssueWithConfig(HashMap config) {
		helpshift.showReportIssue(tiContext.getActivity(), config);
	}

	public void showFaqSection(String sectionPublishId) {
		helpshift.showSection(tiContext.getActivity(), sectionPublishId);
	}

	public void showFAQ(String questionPublishId) {
		helpshift.showQuestion(tiContext.getActivity(), questionPublishId);
	}

	public void showInbox() {
		helpshift.showInbox(tiContext.getActivity());
	}

	public void showFAQs() {
		helpshift.showFaqs(tiContext.getActivity());
	}

	public void showFAQsWithConfig(HashMap config) {
		helpshift.showFaqs(tiContext.getActivity(), config);
	}

	public void setUsername(String name) {
		helpshift.setUsername(name);
	}

	public void setUseremail(String email) {
		helpshift.setEmail(email);
	}

	public void setUserIdentifier(String identifier) {
		helpshift.setDeviceIdentifier(identifier);
	}

	public void registerDeviceToken(String deviceToken) {
		helpshift.setDeviceToken(deviceToken);
	}

	public void leaveBreadCrumb(String breadCrumb) {
		helpshift.leaveBreadCrumb(breadCrumb);
	}

	public void clearBreadCrumbs() {
		helpshift.clearBreadCrumbs();
	}

	public void clearUserData() {
		helpshift.clearUserData();
	}

	public boolean isForeground() {
		return helpshift.isForeground();
	}

	/**
	 * Returns the SDK's count synchronously; getNotificationCountAsync delivers the same figure as
	 * an event.
	 */
	public Integer getNotificationCount() {
		return helpshift.getNotificationCount();
	}

	public void getNotificationCountAsync() {
		// The count arrives as a Bundle in msg.obj and is forwarded as an event
		helpshift.getNotificationCount(new Handler() {
			@Override
            public void handleMessage(Message msg) {
                // msg.obj must be a Bundle or the cast below throws; Bundle.getInt yields 0 when
                // "value" is absent.
                super.handleMessage(msg);
                Integer count = ((Bundle) msg.obj).getInt("value");
                HashMap countMap = new HashMap();
                countMap.put("count", count);
                // Listeners get a map such as {"count": 3} for a Bundle whose "value" is 3.
                fireEvent("notificationCountAsyncReceived", countMap);
            }
		}, new Handler() {
		});
	}
}
