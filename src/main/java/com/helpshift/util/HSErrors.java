package com.helpshift.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.helpshift.HSApiClient;

/**
 * Tells the user that a request failed: that the server could not be reached, or the status it
 * answered.
 */
public class HSErrors {
	public static void showFailToast(Integer status, ProgressDialog progressDialog, Activity activity) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		String text;
		if (status == HSApiClient.NETWORK_UNAVAILABLE) {
			text = HSRes.getString(activity, "hs_network_unavailable_msg");
		} else {
			text = String.format(HSRes.getString(activity, "hs_request_failed_msg"), status);
		}
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
