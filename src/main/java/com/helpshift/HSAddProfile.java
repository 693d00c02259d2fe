/*
 * A profile form that registers a username, an optional email and a device identifier. After
 * registration it stores the returned identity, fetches issues, and then files the issue whose
 * text HSAddIssue passed in as extras. Without extras it opens HelpshiftActivity instead. A filed
 * issue is stored, and then either HSMessages opens or the activity finishes with a "callFinish"
 * result. That result is forwarded upward through onActivityResult.
 */
package com.helpshift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.exceptions.IdentityException;
import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSErrors;
import com.helpshift.util.HSRes;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSAddProfile extends Activity {
    public static final String TAG = "HelpShiftDebug";

    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
         "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
         "\\@" +
         "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
         "(" +
         "\\." +
         "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
         ")+");

    private ProgressDialog progressDialog;
    private HSApiClient hsApiClient;
    private HSApiData hsApiData;
    private HSStorage hsStorage;

    /**
     * The device identifier sent with registration: the stored one when present, otherwise the
     * system ANDROID_ID.
     */
    private String androidUid;
	private int callFinishRequestCode = 1;
	private Boolean decomp;
  private Boolean showConvOnReportIssue;

    private Handler failureHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Integer status = (Integer) ((HashMap)msg.obj).get("status");
            HSErrors.showFailToast(status, progressDialog, HSAddProfile.this);
        }
    };

    public Handler reportHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The message carries a HashMap whose "response" entry is the created issue; it is
            // stored as a one-element array.
            HashMap result = (HashMap)msg.obj;
            JSONArray issues = new JSONArray();
            JSONObject issue = (JSONObject) result.get("response");
            issues.put(issue);
            hsStorage.storeIssues(issues);
            HSFunnel.pushEvent("i");

			if (showConvOnReportIssue) {
				Intent i = new Intent(HSAddProfile.this, HSMessages.class);
				i.putExtra("newIssue", true);
				i.putExtra("decomp", decomp);
        i.putExtra("showConvOnReportIssue", showConvOnReportIssue);
				// If the issue has no "id", the conversation screen still opens, just without an
				// issueId extra.
				try {
					i.putExtra("issueId", issue.getString("id"));
				} catch (JSONException e) {
					Log.d(TAG, e.toString(), e);
				}
				startActivityForResult(i, callFinishRequestCode);
			} else {
				showIssueFiledToast();
				handleDecomp();
			}
        }
    };
    public Handler profileRegisterHandler = new Handler() {
        public void handleMessage(Message msg) {

          // Extras are read when the message arrives; they come from the intent that launched this
          // screen.
          final Bundle extras = getIntent().getExtras();
          HashMap profileResult = (HashMap)msg.obj;
          JSONObject respObj = (JSONObject) profileResult.get("response");
          try {
              hsStorage.setIdentity(respObj.get("id").toString());
              hsApiData.getIssues(new Handler() {
                  public void handleMessage(Message msg) {
                      // Extras mean HSAddIssue sent this user here to file an issue, so the issue
                      // is filed from "issueText" and "isAddInfo" (false if absent); otherwise the
                      // main help screen opens.
                      if(extras != null){
                          try {
                              hsApiData.createIssue(reportHandler,
                                  failureHandler,
                                  extras.getString("issueText"),
                                  extras.getBoolean("isAddInfo"));
                          } catch (IdentityException ex) {
                              Log.d(TAG, "Shit has hit the fan!!", ex);
                          }
                      } else {
                          Intent i= new Intent(HSAddProfile.this, HelpshiftActivity.class);
                          startActivity(i);
                      }
                  }
              }, failureHandler);
              // All good until here, we need to call token api
              hsApiData.updateUAToken();
          } catch (JSONException ex) {
              Log.d(TAG, ex.getMessage(), ex);
          }
      }
  };

    private void showIssueFiledToast() {
        Toast toast = Toast.makeText(this, HSRes.getString(this, "hs_issue_filed_msg"), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Replies RESULT_OK with callFinish=true so that HSAddIssue, waiting in onActivityResult, also
     * closes.
     */
    private void handleDecomp() {
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("callFinish", true);
    	setResult(RESULT_OK, returnIntent);
    	finish();
    }

  public void onPause(){
    super.onPause();
    // Dismisses the loading dialog, if one was shown, so it does not stay on a paused screen.
    if(progressDialog != null){
      progressDialog.dismiss();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(HSRes.getId(this, "layout", "hs_add_profile"));

    if(HSConfig.themeData.get("hl").equals("true")) {
      int addProfileFooterId = HSRes.getId(this, "id", "hs_addProfileFooter");
      LinearLayout addProfileFooter = (LinearLayout)findViewById(addProfileFooterId);

      ImageView iv = new ImageView(this);

      iv.setImageDrawable(HSDraw.getBitmapDrawable(this, HSImages.imagesMap.get("newHSLogo")));
      iv.setBackgroundResource(android.R.color.black);

      addProfileFooter.addView(iv);
    }

      final Bundle extras = getIntent().getExtras();
	    decomp = extras != null && extras.getBoolean("decomp", false);
      showConvOnReportIssue = extras != null && extras.getBoolean("showConvOnReportIssue");
      hsApiData = new HSApiData(this);
      hsApiClient = hsApiData.client;
      hsStorage = hsApiData.storage;

    EditText emailField = (EditText)findViewById(HSRes.getId(this, "id", "hs_email"));
    // Prefills the email from storage so a returning user only needs to add a name.
    emailField.setText(hsStorage.getEmail());
    String deviceId = hsStorage.getDeviceIdentifier();
    if (!TextUtils.isEmpty(deviceId)) {
        androidUid = deviceId;
    } else {
        androidUid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    Button submitProfileBtn = (Button) findViewById(HSRes.getId(this, "id", "hs_submitProfileBtn"));
    submitProfileBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        EditText field = (EditText)findViewById(HSRes.getId(HSAddProfile.this, "id", "hs_username"));
        String userName = field.getText().toString();

        // Both checks run before returning, so username and email errors can show together.
        Boolean validForm = true;

        if(userName.trim().length() == 0){
          field.setError(HSRes.getString(HSAddProfile.this, "hs_username_blank_error"));
          validForm = false;
        }

        field = (EditText)findViewById(HSRes.getId(HSAddProfile.this, "id", "hs_email"));
        String email = field.getText().toString();

        // Email is optional: an empty field skips the pattern, while a non-empty one must match in
        // full.
        if(email.trim().length() > 0 && !EMAIL_ADDRESS_PATTERN.matcher(email).matches()){
          field.setError(HSRes.getString(HSAddProfile.this, "hs_invalid_email_error"));
          validForm = false;
        }

        if(validForm){
          progressDialog = ProgressDialog.show(HSAddProfile.this, "", 
              HSRes.getString(HSAddProfile.this, "hs_dm_loading"));
          progressDialog.setCancelable(true);

          // Registration replies go to profileRegisterHandler on success and failureHandler on
          // error, which also closes the dialog through HSErrors.
          hsApiData.registerProfile(profileRegisterHandler, failureHandler, userName, email, androidUid);
        }
      }
    });

      TextView privacyPolicyText = (TextView)findViewById(HSRes.getId(this, "id", "hs_privacyPolicyText"));
      privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
      // Wraps the placeholders in the localised privacy text with an anchor; Html.fromHtml renders
      // it and LinkMovementMethod makes the link tappable.
      String text = String.format(HSRes.getString(this, "hs_privacy_policy"), "<a href=\"http://www.helpshift.com/privacypolicy/\">", "</a>");
      privacyPolicyText.setText( Html.fromHtml(text));
  }

  @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    // Check which request we're responding to
        // A null result intent, such as after the back button, leaves this screen open.
        if (data != null) {
            Boolean callFinish = data.getBooleanExtra("callFinish", false);
            if (requestCode == callFinishRequestCode && resultCode == RESULT_OK && callFinish) {
				handleDecomp();
				finish();
        	}
    	} 
	}

}
