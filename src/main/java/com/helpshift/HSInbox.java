/*
 * Shows the user's support issues in a list and keeps it fresh by polling while the screen is in
 * the foreground. onResume asks HSApiData for issues; if no identity is stored yet,
 * firstIssuesHandler checks the profile, existsHandler stores its id and fetches all issues, and
 * issuesOnLoadHandler then starts the poller and rebuilds the list from storage. A background
 * thread with its own Looper requests the latest issues every few seconds and forwards each result
 * to issuesHandler on the main thread. mainList backs the adapter and is shared by every handler;
 * each rebuild clears it and then calls updateMainList.
 */
package com.helpshift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.customadapters.MainAdapter;
import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSErrors;
import com.helpshift.util.HSRes;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSInbox extends Activity {
	public static final String TAG = "HelpShiftDebug";
	private TextView activityHeaderText;
	private ListView mainListView;
	private HSApiData data;
	private HSStorage storage;
	private MainAdapter mainAdapter;
	/**
	 * Volatile because the poller thread reads it on every tick to see whether it is still the
	 * current poller.
	 */
	private volatile Thread pollerThread;
	/**
	 * In seconds; startPoller multiplies it by 1000, so polls are 3000 ms apart.
	 */
	private final int ISSUE_POLL_DURATION = 3;
	private ProgressDialog progressDialog;
	/**
	 * Assigned from the poller thread once its Looper exists; killPoller quits that Looper through
	 * it.
	 */
	private Handler pollerThreadHandler;
	private HSApiClient client;
	/**
	 * Parsed issue rows, kept apart from mainList so the list can be rebuilt without reparsing
	 * storage.
	 */
	private ArrayList<HashMap<String, Object>> issuesList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mainList = new ArrayList<HashMap<String, Object>>();
	/**
	 * While true, updateMainList shows a loading row in place of the issues.
	 */
	private Boolean fetchingIssues = false;
	private ImageButton clearBtn;
	private ListView issueList;
	
	/**
	 * Shows a toast for the failed status, ends the loading state and redraws the list without the
	 * loading row.
	 */
	private Handler failureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	 super.handleMessage(msg);
        	 @SuppressWarnings("unchecked")
			HashMap<String,Object> info = (HashMap<String,Object>) msg.obj;
             Integer status = (Integer) info.get("status");
             HSErrors.showFailToast(status, progressDialog, HSInbox.this);
             fetchingIssues = false;
             mainList.clear();
             updateMainList();
        }
   };
   
   /**
    * Sets fetchingIssues before redrawing so the loading row shows until issuesOnLoadHandler or
    * failureHandler clears it; a response without "id" is only logged and the loading row stays.
    */
   private Handler existsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	 super.handleMessage(msg);
        	 try {
        		 fetchingIssues = true;
        		 mainList.clear();
        		 updateMainList();
        		 @SuppressWarnings("unchecked")
        		 HashMap<String,Object> info = (HashMap<String,Object>) msg.obj;
        		 JSONObject profileResult = (JSONObject) info.get("response");
        		 storage.setIdentity(profileResult.get("id").toString());
        		 data.getAllIssues(issuesOnLoadHandler, failureHandler);
             } catch (JSONException e) {
                     Log.d(TAG, "Exists handler",e);
             }
        }
   };
   
   /**
    * Second handler given to data.getIssues in onResume; without a stored identity it checks the
    * profile, and the empty Handler drops that check's failure.
    */
   private Handler firstIssuesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	 super.handleMessage(msg);
        	 if (TextUtils.isEmpty(storage.getIdentity())) {
        		 data.profileExistsP(existsHandler, new Handler());
        	 }
        	 progressDialog.dismiss();
        	 mainList.clear();
        	 updateMainList();
        }
   };
   
   /**
    * Unlike failureHandler, stops polling so a failing request is not repeated every tick.
    */
   private Handler pollerFailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	 super.handleMessage(msg);
        	 @SuppressWarnings("unchecked")
			HashMap<String,Object> info = (HashMap<String,Object>) msg.obj;
             Integer status = (Integer) info.get("status");
             HSErrors.showFailToast(status, progressDialog, HSInbox.this);
             killPoller();
        }
   };
   
   private Handler issuesOnLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	startPoller();
        	fetchingIssues = false;
        	refreshIssues();
        }
   };
   
   private Handler issuesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
        	refreshIssues();
        }
   };
	
	/**
	 * Every row is a map with "type" and "obj" keys; onItemClick reads both.
	 */
	private void appendHashMap(ArrayList<HashMap<String, Object>> list, Object type, Object obj) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("obj", obj);
		list.add(map);
	}
	
	/**
	 * A JSONException stops the loop, keeping the rows parsed so far; an issue without
	 * newMessagesCnt gets a count of 0.
	 */
	private void refreshIssues()  {
		try {
			JSONArray issuesJSONList = storage.getIssues();
			issuesList.clear();
			for (int i = 0; i < issuesJSONList.length(); i++) {
				 HashMap<String, Object> issueData = new HashMap<String, Object>();
				 JSONObject issueJSON = issuesJSONList.getJSONObject(i);
				 
				 issueData.put("title", issueJSON.getString("title"));
				 issueData.put("id", issueJSON.getString("id"));
				 issueData.put("notifCount", issueJSON.optInt("newMessagesCnt", 0));
				 appendHashMap(issuesList, "issues", issueData);
			}	
		} catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}
		progressDialog.dismiss();
		mainList.clear();
		updateMainList();
	}
	
	/**
	 * Callers must clear mainList first or rows repeat; with two issues and no fetch the list is
	 * stub, header, issue, issue, and while fetching it is stub, header, loading.
	 */
	private void updateMainList() {
		appendHashMap(mainList, "stub", null);
		if (fetchingIssues) {
			appendHashMap(mainList, "issues-header", "MY ISSUES");
			appendHashMap(mainList, "issues-loading", "Fetching issues...");
		} else if (issuesList.size() > 0) {
			appendHashMap(mainList, "issues-header", "MY ISSUES");
			mainList.addAll(issuesList);
		}
		mainAdapter.notifyDataSetChanged();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
        	progressDialog.dismiss();
        }
        killPoller();
    }
	
	private void startPoller() {
		// Ends any earlier poller so only the new thread keeps requesting.
		killPoller();
		pollerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A Looper must be prepared before a Handler can be created on this thread.
				Looper.prepare();
				final Handler handler = new Handler() {
				    public void handleMessage(Message msg)
				    {
				    	 // Results reach the main thread through issuesHandler, since the list can
				    	 // only be redrawn there.
				    	 Message newMsg = issuesHandler.obtainMessage();
			             newMsg.obj = msg.obj;
			             issuesHandler.sendMessage(newMsg);
				    }
				};
				pollerThreadHandler = handler;
			    Runnable m_handlerTask = new Runnable() 
			    {
				    @Override 
				    public void run() 
				    {
				    	// A poller that killPoller or a later startPoller replaced ends here.
				    	if (pollerThread != Thread.currentThread()) {
				    		Looper.myLooper().quit();
				    		return;
				    	}
				    	try {
							data.getLatestIssues(handler, pollerFailHandler);
						} catch (JSONException e) {
							Log.d(TAG, "get issues", e);
						}
				    	// Reschedules itself, so the poll repeats until this thread's Looper is
				    	// quit.
				    	handler.postDelayed(this, ISSUE_POLL_DURATION*1000);
				    }
			    };
			    // The first request goes out at once; Looper.loop then blocks, running the delayed
			    // repeats.
			    m_handlerTask.run();
				Looper.loop();
			}
		});
		pollerThread.start();	
	}
	
	private void killPoller() {
		// Nulling the field ends the old poller on its next tick even if pollerThreadHandler was
		// not yet set.
		pollerThread = null;
		if (pollerThreadHandler != null) {
			pollerThreadHandler.getLooper().quit();	
		}
	}
	
	@Override
	public void onResume() {
		   try {
			   JSONObject configData = storage.getConfig();
			   if (configData.length() != 0) {
					HSConfig.updateConfig(configData);
				}
			   data.getIssues(issuesOnLoadHandler, firstIssuesHandler);
			} catch (JSONException e) {
				Log.d(TAG, e.toString(), e);
			}
		    if (!TextUtils.isEmpty(storage.getIdentity())) {
		    	startPoller();
		    }
		   super.onResume();
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        data = new HSApiData(this);
        storage = data.storage;
        client = data.client;
        try {
        	JSONObject configData = storage.getConfig();
        	if (configData.length() != 0) {
				HSConfig.updateConfig(configData);
			}
        } catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}
        setContentView(HSRes.getId(this, "layout", "hs_inbox"));
        // When the theme's "hl" value is "true", a logo image is added to the footer.
        if (HSConfig.themeData.get("hl").equals("true")) {
        	int inboxFooterId = HSRes.getId(this, "id", "hs_inboxFooter");
    		LinearLayout inboxFooter = (LinearLayout)findViewById(inboxFooterId);
    		ImageView iv = new ImageView(this);
    		iv.setImageDrawable(HSDraw.getBitmapDrawable(this, HSImages.imagesMap.get("newHSLogo")));
    		iv.setBackgroundResource(android.R.color.black);
    		inboxFooter.addView(iv);
        }
        // Stays up until refreshIssues, firstIssuesHandler or a failure toast dismisses it.
        progressDialog = ProgressDialog.show(this, "", HSRes.getString(this, "hs_dm_loading"));
        progressDialog.setCancelable(true);
        mainAdapter = new MainAdapter(this,
				android.R.layout.simple_list_item_1, mainList);
        mainListView = (ListView) findViewById(HSRes.getId(this, "id", "hs_mainList"));
        mainListView.setAdapter(mainAdapter);
        mainListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only "issues" rows open HSMessages with the issue id; stub, header and loading
				// rows do nothing.
				HashMap<String, Object> item = mainList.get(position);
				String type = (String) item.get("type"); 
				if (type.equals("issues")) {
					@SuppressWarnings("unchecked")
					String issueId = (String) ((HashMap<String, Object>)item.get("obj")).get("id");
					// Replaces the field, so onPause dismisses this new dialog once the messages
					// screen covers this one.
					progressDialog = ProgressDialog.show(HSInbox.this, "", HSRes.getString(HSInbox.this, "hs_dm_loading"));
			        progressDialog.setCancelable(true);
					Intent i = new Intent(HSInbox.this, HSMessages.class);
					i.putExtra("issueId", issueId);
					startActivity(i);
				}
			}
        });
    }
}
