/*
 * A screen for filing a support issue: it takes the issue text and a device-info checkbox, checks
 * them, and sends them through HSApiData.createIssue. When createIssue throws IdentityException,
 * control goes to profileExistsP. existsFailHandler then either registers a profile (which leads
 * to existsHandler) or hands the form data to HSAddProfile. existsHandler stores the returned
 * identity, fetches issues, and files the issue again. reportHandler stores the created issue,
 * then either opens HSMessages or shows a toast and finishes. Finishing returns a "callFinish"
 * result, so activities started for result close one after another.
 */
package com.helpshift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSAddIssue extends Activity {
	public static final String TAG = "HelpShiftDebug";
  private ProgressDialog progressDialog;
  private HSApiClient hsApiClient;
  private HSApiData hsApiData;
  private HSStorage hsStorage;
	/**
	 * Request code used for both HSMessages and HSAddProfile, so onActivityResult can recognise
	 * their "callFinish" replies.
	 */
	private int callFinishRequestCode = 1;
	private Boolean decomp;
  private Boolean showConvOnReportIssue;

  /**
   * Matches text made up only of non-word characters, for example "?!" but not "hi!".
   */
  private static Pattern pattern = Pattern.compile("\\W+");

  private Handler failureHandler = new Handler() {
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          // Error messages carry a HashMap whose "status" entry is the HTTP status code.
          Integer status = (Integer) ((HashMap)msg.obj).get("status");
          HSErrors.showFailToast(status, progressDialog, HSAddIssue.this);
      }
  };
  public Handler reportHandler = new Handler() {
      public void handleMessage(Message msg) {
          try {
            // The created issue is wrapped in a one-element array for storeIssues, and its
            // "created_at" value becomes the stored issues timestamp.
            JSONObject issue = (JSONObject) ((HashMap)msg.obj).get("response");
            JSONArray issues = new JSONArray();
            issues.put(issue);
            hsStorage.setIssuesTs(issue.getString("created_at"));
            hsStorage.storeIssues(issues);
            HSFunnel.pushEvent("i");
            
			if (showConvOnReportIssue) {
				Intent i = new Intent(HSAddIssue.this, HSMessages.class);
				i.putExtra("newIssue", true);
				i.putExtra("issueId", issue.getString("id"));
				i.putExtra("decomp", decomp);
	            i.putExtra("showConvOnReportIssue", showConvOnReportIssue);
				// Started for result so that when HSMessages answers with callFinish,
				// onActivityResult closes this screen too.
				startActivityForResult(i, callFinishRequestCode);
			} else {
				showIssueFiledToast();
				// Without a conversation screen to show, this activity reports callFinish to its
				// caller and closes right away.
				handleDecomp();
			}
          } catch (JSONException e) {
              android.util.Log.d(TAG, e.toString(), e);
          }
      }
  };


    public Handler existsHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
              HashMap profileResult = (HashMap)msg.obj;
              JSONObject respObj = (JSONObject) profileResult.get("response");
              // The profile's "id" becomes the stored identity, which is why the later createIssue
              // call can succeed.
              hsStorage.setIdentity(respObj.get("id").toString());
              hsApiData.getIssues(new Handler() {
                  public void handleMessage(Message msg) {
                    // The form is read again here, so the issue uses whatever is on screen when
                    // the issue fetch completes.
                    HashMap formData = getFormData();
                    try {
                        hsApiData.createIssue(reportHandler,
                          failureHandler,
                          (String) formData.get("issueText"),
                          (Boolean) formData.get("isAddInfo"));
                    } catch (IdentityException ex) {
                        Log.d(TAG, "Something really foul has happened", ex);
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
    public Handler existsFailHandler = new Handler() {
        public void handleMessage(Message msg) {
            HashMap failResult = (HashMap)msg.obj;
            int statusCode = (Integer) failResult.get("status");
            // Only 404, meaning no profile exists yet, leads to registration; any other status
            // just shows the failure toast.
            if(statusCode == 404) {
                String userName = hsStorage.getUsername();
                Boolean pfe = (Boolean)HSConfig.configData.get("pfe");
                // With the "pfe" config flag false, a blank username is replaced by "Anonymous",
                // so the profile form opens only when the username is blank and "pfe" is true.
                if(TextUtils.isEmpty(userName) && !pfe){
                  userName = "Anonymous";
                }
                if(TextUtils.isEmpty(userName)) {
                    moveToProfileForm();
                  } else {
                    String email = hsStorage.getEmail();
                    hsApiData.registerProfile(existsHandler, failureHandler, userName, email, hsApiData.getDeviceIdentifier());
                }
            } else {
                HSErrors.showFailToast(statusCode, progressDialog, HSAddIssue.this);
            }
        }
    };

    private void showIssueFiledToast() {
        Toast toast = Toast.makeText(this, HSRes.getString(this, "hs_issue_filed_msg"), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

	/**
	 * Sets RESULT_OK with callFinish=true whatever the decomp value is, so a caller that started
	 * this activity for result also finishes.
	 */
	private void handleDecomp() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("callFinish", true);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

    /**
     * Returns a map with "issueText" (the current description text) and "isAddInfo" (the checkbox
     * state), read at the moment of the call.
     */
    private HashMap getFormData() {
        TextView desc = (TextView)findViewById(HSRes.getId(this, "id", "hs_issueDetail"));
        String issueText = desc.getText().toString();

        HashMap data = new HashMap();

          CheckBox isAddInfo = (CheckBox) findViewById(HSRes.getId(this, "id", "hs_deviceInfoCheckBox"));

        data.put("issueText", issueText);
        data.put("isAddInfo", isAddInfo.isChecked());

        return data;
    }

    private void moveToProfileForm() {
        Intent i= new Intent(this, HSAddProfile.class);

        HashMap formData = getFormData();
        // The form values go along as extras; HSAddProfile's registration handler reads them back
        // to file the issue.
        i.putExtra("action", "createIssue");
        i.putExtra("issueText", (String)formData.get("issueText"));
        i.putExtra("isAddInfo", (Boolean)formData.get("isAddInfo"));

	    	i.putExtra("decomp", decomp);
        i.putExtra("showConvOnReportIssue", showConvOnReportIssue);
  		// With decomp, the profile screen is kept out of the back stack once the user leaves it.
  		if (decomp) {
  			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
  		}

        startActivityForResult(i, callFinishRequestCode);
    }


    public void onPause(){
        super.onPause();
          // The dialog may still be null if nothing was submitted; it is dismissed so it does not
          // outlive the paused screen.
          if(progressDialog != null){
            progressDialog.dismiss();
          }
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(HSRes.getId(this, "layout", "hs_add_issue"));

    // Adds the logo image to the footer only when theme key "hl" is the string "true".
    if (HSConfig.themeData.get("hl").equals("true")) {
      int addIssueFooterId = HSRes.getId(this, "id", "hs_addIssueFooter");
      LinearLayout addIssueFooter = (LinearLayout)findViewById(addIssueFooterId);

      ImageView iv = new ImageView(this);
      iv.setImageDrawable(HSDraw.getBitmapDrawable(this, HSImages.imagesMap.get("newHSLogo")));
      iv.setBackgroundResource(android.R.color.black);
      addIssueFooter.addView(iv);
    }

    hsApiData = new HSApiData(this);
    hsStorage = hsApiData.storage;
    hsApiClient = hsApiData.client;

      final Bundle extras = getIntent().getExtras();
	    // A missing extras bundle makes both flags false.
	    decomp = extras != null && extras.getBoolean("decomp", false);
      showConvOnReportIssue = extras != null && extras.getBoolean("showConvOnReportIssue");
    String text = "";
    if(extras != null){
        text =  extras.getString("message");
        // A blank or missing message gives an empty field; otherwise only the first letter is
        // capitalised, so "crash on start" becomes "Crash on start".
        if (text == null || text.trim().equals("")) {
          text = "";
        } else {
            text = text.substring(0, 1).toUpperCase() + text.substring(1);
        }
    }

    TextView desc = (TextView)findViewById(HSRes.getId(this, "id", "hs_issueDetail"));
    desc.setHint(HSConfig.themeData.get("sp"));
    desc.setText(text);
    desc.requestFocus();
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    CheckBox isAddInfo = (CheckBox) findViewById(HSRes.getId(this, "id", "hs_deviceInfoCheckBox"));
    // Flips the checkbox from its layout state rather than setting a fixed value.
    isAddInfo.setChecked(!isAddInfo.isChecked());

    Button submitIssueBtn = (Button) findViewById(HSRes.getId(this, "id", "hs_submitIssueBtn"));
    submitIssueBtn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          hideKeyboard(v);
            TextView desc = (TextView)findViewById(HSRes.getId(HSAddIssue.this, "id", "hs_issueDetail"));
            String issueText = desc.getText().toString();
            // Checks run in order: blank text is rejected first, then text made only of symbols.
            if (issueText.trim().length() == 0) {
              desc.setError(HSRes.getString(HSAddIssue.this, "hs_issue_detail_error"));
            } else if (checkSpecialCharacters(issueText)) {
              desc.setError(HSRes.getString(HSAddIssue.this, "hs_invalid_description_error"));
            } else {
                HashMap formData = getFormData();
                try {
                    // The dialog is shown before the request and stays up through the
                    // IdentityException path; failure handlers receive it through
                    // HSErrors.showFailToast.
                    progressDialog = ProgressDialog.show(HSAddIssue.this, "",
                            HSRes.getString(HSAddIssue.this, "hs_dm_report_issue_loading"));
                    progressDialog.setCancelable(true);
                    hsApiData.createIssue(reportHandler,
                        failureHandler,
                        (String) formData.get("issueText"),
                        (Boolean) formData.get("isAddInfo"));
                } catch (IdentityException ex) {
                    // No stored identity, so the server is asked whether a profile exists; the
                    // answer goes to existsHandler or existsFailHandler.
                    hsApiData.profileExistsP(existsHandler, existsFailHandler);
                }
            }
        }
    });
  }

  @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

  /**
   * Trims first, so "  ??  " counts as only special characters; the caller has already rejected
   * empty text.
   */
  private boolean checkSpecialCharacters(String issueText) {
    Matcher m = pattern.matcher(issueText.trim());
    return m.matches();
  }

  private void hideKeyboard(View view) {
    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    in.hideSoftInputFromWindow(view.getWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    // Check which request we're responding to
        // A child that returns no intent, for example after the back button, leaves this screen
        // open.
        if (data != null) {
            Boolean callFinish = data.getBooleanExtra("callFinish", false);
            if (requestCode == callFinishRequestCode && resultCode == RESULT_OK && callFinish) {
				handleDecomp();
				finish();
        	}
    	} 
	}
}
