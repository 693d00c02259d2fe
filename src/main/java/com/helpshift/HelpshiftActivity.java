/*
 * Builds the main help screen, which shows FAQ sections or questions together with the user's
 * issues, and a search list over local FAQs that replaces it once the search box takes focus. On
 * resume, stored config is applied and FAQs are fetched through HSApiData. sectionHandler fills
 * the section or question lists and then requests issues, and the issue handlers rebuild the
 * rendered list from storage. While an identity is stored, a background thread with its own Looper
 * polls for the latest issues every three seconds and relays each result to the main thread;
 * onPause and a poll failure stop it. Row clicks open question, section or issue screens, and the
 * report listener opens HSAddIssue for a result.
 */
package com.helpshift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.customadapters.MainAdapter;
import com.helpshift.customadapters.SearchAdapter;
import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSErrors;
import com.helpshift.util.HSRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpshiftActivity extends Activity {
  public final static String TAG = "HelpShiftDebug";
  private FrameLayout activityRootView;
  private HSApiData data;
  private HSApiClient client;
  private HSStorage storage;
  private MainAdapter mainAdapter;
  private SearchAdapter searchAdapter;
  private ListView mainListView;
  private ListView searchListView;
  private TextView helpshiftActivityHeader;
  private EditText search;
  private ProgressDialog progressDialog;
  /**
   * Written from the main thread by startPoller and killPoller and read by the poll task on the
   * poller thread; volatile makes a kill visible to that task's next run.
   */
  private volatile Thread pollerThread;
  /**
   * Handler bound to the poller thread's Looper; it is assigned on that thread once the Looper
   * exists, and killPoller quits its Looper.
   */
  private Handler pollerThreadHandler;
  /**
   * Seconds between issue polls.
   */
  private final int ISSUE_POLL_DURATION = 3;
  /**
   * Each row is a map with "type" and "obj" keys made by appendHashMap; mainList and searchList
   * are the lists the adapters hold, and they are rebuilt from the other three.
   */
  private ArrayList<HashMap<String, Object>> sectionsList = new ArrayList<HashMap<String, Object>>();
  private ArrayList<HashMap<String, Object>> questionsList = new ArrayList<HashMap<String, Object>>();
  private ArrayList<HashMap<String, Object>> issuesList = new ArrayList<HashMap<String, Object>>();
  private ArrayList<HashMap<String, Object>> mainList = new ArrayList<HashMap<String, Object>>();
  private ArrayList<HashMap<String, Object>> searchList = new ArrayList<HashMap<String, Object>>();
  /**
   * While a flag is false and its group has more than three entries, only three rows show,
   * followed by a footer row with the remaining count.
   */
  private Boolean sectionsExpanded = false;
  private Boolean questionsExpanded = false;
  private Boolean issuesExpanded = false;
  /**
   * Set when the search box gains focus and cleared by back or a report; while true, onResume
   * keeps the search view and text changes update the results.
   */
  private Boolean persistSearch = false;
  /**
   * Records whether this code last showed the soft keyboard, so that showKeyboard does not toggle
   * an open keyboard closed.
   */
  private Boolean keyboard = false;
  private ImageButton clearBtn;
  /**
   * True from a successful profile lookup until issue results or a failure arrive; meanwhile a
   * loading row replaces the issue rows.
   */
  private Boolean fetchingIssues = false;
  private String issuesHeader = "";
  // Request code for HSAddIssue; a result carrying callFinish closes this activity
  private int callFinishRequestCode = 1;
  private ListView issueList;
  /**
   * Forwarded to HSAddIssue, and it stops onActivityResult from closing this screen.
   */
  private Boolean showConvOnReportIssue;
  private OnClickListener reportClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent(HelpshiftActivity.this, HSAddIssue.class);
      // The current search text becomes the draft issue message, and the search view is reset
      // before the new screen starts.
      i.putExtra("message", search.getText().toString());
      showMainOnReportIssue();
      i.putExtra("showConvOnReportIssue", showConvOnReportIssue);
      startActivityForResult(i, callFinishRequestCode);
    }
  };

  @SuppressWarnings("deprecation")
  private void appendHashMap(ArrayList list, Object type, Object obj) {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("type", type);
    map.put("obj", obj);
    list.add(map);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void refreshIssues() {
    try {
      JSONArray issuesJSONList = storage.getIssues();
      issuesList.clear();
      for (int i = 0; i < issuesJSONList.length(); i++) {
        HashMap issueData = new HashMap();
        JSONObject issueJSON = issuesJSONList.getJSONObject(i);
        issueData.put("title", issueJSON.getString("title"));
        issueData.put("id", issueJSON.getString("id"));
        // A missing newMessagesCnt counts as 0 new messages.
        issueData.put("notifCount", issueJSON.optInt("newMessagesCnt", 0));
        appendHashMap(issuesList, "issues", issueData);
      }
    } catch (JSONException e) {
      Log.d(TAG, e.toString(), e);
    }
    progressDialog.dismiss();
    // Clearing first is required because updateMainList only appends.
    mainList.clear();
    updateMainList();
  }

  /**
   * Callers clear mainList before these helpers, for the same reason.
   */
  private void expandIssuesList() {
    issuesExpanded = true;
    updateMainList();
  }

  private void expandSectionsList() {
    sectionsExpanded = true;
    updateMainList();
  }

  private void expandQuestionsList() {
    questionsExpanded = true;
    updateMainList();
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void updateMainList() {
    if (sectionsList.size() > 0 || questionsList.size() > 0) {
      appendHashMap(mainList, "stub", null);
      appendHashMap(mainList, "faq-header",
          HSRes.getString(this, "hs_faq_header"));
    }

    if (sectionsList.size() > 0) {
      if (!sectionsExpanded && sectionsList.size() > 3) {
        List<HashMap<String, Object>> threeSections = sectionsList.subList(0,
            3);
        mainList.addAll(threeSections);
        HashMap faqFooter = new HashMap();
        faqFooter.put("count", sectionsList.size() - 3);
        appendHashMap(mainList, "footer-sections", faqFooter);
      } else {
        Integer size = sectionsList.size();
        // With all sections shown, every section but the last is added, and the last is retagged.
        // Example: size 2 adds item 0, then item 1 as "sections-last"; the map is changed in
        // place, so sectionsList keeps that type too.
        mainList.addAll(sectionsList.subList(0, size - 1));
        HashMap<String, Object> lastItem = sectionsList.get(size - 1);
        lastItem.put("type", "sections-last");
        mainList.add(lastItem);
      }
    }

    if (questionsList.size() > 0) {
      if (!questionsExpanded && questionsList.size() > 3) {
        List<HashMap<String, Object>> threeQuestions = questionsList.subList(0,
            3);
        mainList.addAll(threeQuestions);
        HashMap faqFooter = new HashMap();
        faqFooter.put("count", questionsList.size() - 3);
        appendHashMap(mainList, "footer-questions", faqFooter);
      } else {
        Integer size = questionsList.size();
        // Same split for questions: every question but the last, then the last one retagged
        // "questions-last" in place.
        mainList.addAll(questionsList.subList(0, size - 1));
        HashMap<String, Object> lastItem = questionsList.get(size - 1);
        lastItem.put("type", "questions-last");
        mainList.add(lastItem);
      }
    }

    if (sectionsList.size() > 0 || questionsList.size() > 0) {
      appendHashMap(mainList, "stub", null);
    }

    // While issues are being fetched, a loading row stands in for the issue rows even if older
    // issues are stored.
    if (fetchingIssues) {
      appendHashMap(mainList, "issues-header", issuesHeader);
      appendHashMap(mainList, "issues-loading",
          HSRes.getString(this, "hs_fetching_issues_msg"));
    } else if (issuesList.size() > 0) {
      appendHashMap(mainList, "issues-header", issuesHeader);

      if (!issuesExpanded && issuesList.size() > 3) {
        List<HashMap<String, Object>> threeIssues = issuesList.subList(0, 3);
        mainList.addAll(threeIssues);
        HashMap issuesFooter = new HashMap();
        issuesFooter.put("count", issuesList.size() - 3);
        appendHashMap(mainList, "footer-issues", issuesFooter);
      } else {
        Integer size = issuesList.size();
        // Same split for issues; the last issue map is retagged "issues-last" in place.
        mainList.addAll(issuesList.subList(0, size - 1));
        HashMap<String, Object> lastItem = issuesList.get(size - 1);
        lastItem.put("type", "issues-last");
        mainList.add(lastItem);
      }
    }
    mainAdapter.notifyDataSetChanged();
  }

  /**
   * Dismisses any dialog a row click left open and stops polling while the screen is not in front.
   */
  public void onPause() {
    super.onPause();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    killPoller();
  }

  /**
   * killPoller runs first, so only the newest thread matches pollerThread. The thread prepares a
   * Looper, creates a relay handler on it, runs the first poll at once and then loops until its
   * Looper is quit.
   */
  private void startPoller() {
    killPoller();
    pollerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();
        final Handler handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
            // issuesHandler is created with the activity on the main thread, so relaying through
            // it keeps refreshIssues and adapter updates on the UI thread.
            Message newMsg = issuesHandler.obtainMessage();
            newMsg.obj = msg.obj;
            issuesHandler.sendMessage(newMsg);
          }
        };
        pollerThreadHandler = handler;
        Runnable m_handlerTask = new Runnable() {
          @Override
          public void run() {
            // A poller that killPoller or a later startPoller replaced ends here.
            if (pollerThread != Thread.currentThread()) {
              Looper.myLooper().quit();
              return;
            }
            try {
              // Results go to the poller thread's handler, and failures go to pollerFailHandler on
              // the main thread.
              data.getLatestIssues(handler, pollerFailHandler);
            } catch (JSONException e) {
              Log.d(TAG, "get issues", e);
            }
            // Reschedules itself every ISSUE_POLL_DURATION seconds (1000 * 3 = 3000 ms). Polling
            // continues until killPoller quits this thread's Looper or replaces this thread.
            handler.postDelayed(this, 1000 * ISSUE_POLL_DURATION);
          }
        };
        m_handlerTask.run();
        Looper.loop();
      }
    });
    pollerThread.start();
  }

  /**
   * Quits the Looper of the most recently created poller handler, which ends Looper.loop() and the
   * poller thread. A poller that has not made its handler yet ends at its first poll.
   */
  private void killPoller() {
    // Once this is null, a poll task still queued sees it is no longer current and quits its
    // Looper at its next run.
    pollerThread = null;
    if (pollerThreadHandler != null) {
      pollerThreadHandler.getLooper().quit();
    }
  }

  /**
   * Unless a search is in progress, the main view is shown. Stored config is reapplied, and the
   * FAQ fetch starts the chain that loads issues. Polling starts here only when an identity is
   * already stored.
   */
  public void onResume() {
    if (!persistSearch) {
      showMain();
    }
    try {
      JSONObject configData = storage.getConfig();
      // An empty stored config leaves HSConfig unchanged.
      if(configData.length() != 0) {
          HSConfig.updateConfig(configData);
      }
      data.getFaqs(sectionHandler, failureHandler);
    } catch (JSONException e) {
      Log.d(TAG, e.toString(), e);
    }
    String identity = storage.getIdentity();
    if(!TextUtils.isEmpty(identity)) {
        startPoller();
    }
    super.onResume();
  }

  /**
   * msg.obj is read as a map holding an Integer "status", which picks the failure toast.
   */
  private Handler failureHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Integer status = (Integer) ((HashMap) msg.obj).get("status");
      HSErrors.showFailToast(status, progressDialog, HelpshiftActivity.this);
      // A failed issue fetch ends the loading row.
      fetchingIssues = false;
      mainList.clear();
      updateMainList();
    }
  };

  /**
   * Runs after a successful profile lookup. The profile "id" is stored as the identity and a
   * loading row is shown while all issues are fetched; that result reaches issuesOnLoadHandler,
   * which starts polling.
   */
  private Handler existsHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      try {
        fetchingIssues = true;
        mainList.clear();
        updateMainList();
        HashMap hashMap = (HashMap) msg.obj;
        JSONObject profileResult = (JSONObject) hashMap.get("response");
        storage.setIdentity(profileResult.get("id").toString());
        data.getAllIssues(issuesOnLoadHandler, failureHandler);
      } catch (JSONException e) {
        Log.d(TAG, "Exists handler", e);
      }
    }
  };

  /**
   * Failure callback of the issues request made in sectionHandler. The main list is still rebuilt
   * from whatever sections and questions were loaded.
   */
  private Handler firstIssuesHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Only when no identity is stored yet is the profile looked up.
      if (TextUtils.isEmpty(storage.getIdentity())) {
          // A plain Handler receives lookup failures, so nothing here reacts to them.
          data.profileExistsP(existsHandler, new Handler());
      }
      progressDialog.dismiss();
      mainList.clear();
      updateMainList();
    }
  };

  /**
   * Shows a toast and stops polling; the next onResume starts it again when an identity is stored.
   */
  private Handler pollerFailHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Integer status = (Integer) ((HashMap) msg.obj).get("status");
      HSErrors.showFailToast(status, progressDialog, HelpshiftActivity.this);
      killPoller();
    }
  };

  /**
   * msg.obj is the section array, and each section carries a "faqs" array. Sections with no FAQs
   * are skipped. Example: FAQ counts 0, 4 and 0 leave one populated section, so its four FAQs
   * become question rows and sectionsList stays empty. Counts 2 and 3 give two section rows.
   */
  private Handler sectionHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      ArrayList<Integer> populatedSectionsList = new ArrayList<Integer>();
      try {
        JSONArray sectionJSONArray = (JSONArray) msg.obj;
        sectionsList.clear();
        questionsList.clear();

        for (int i = 0; i < sectionJSONArray.length(); i++) {
          if (sectionJSONArray.getJSONObject(i).getJSONArray("faqs").length() != 0) {
            populatedSectionsList.add(i);
          }
        }

        // With zero populated sections, the else branch runs and adds nothing, so both lists stay
        // empty.
        if (populatedSectionsList.size() == 1) {
          // Only one section present, so add questions to
          // questions list instead
          JSONArray faqJSONArray = sectionJSONArray
              .getJSONObject(populatedSectionsList.get(0))
              .getJSONArray("faqs");
          for (int i = 0; i < faqJSONArray.length(); i++) {
            HashMap faqData = new HashMap();
            faqData.put("title",
                faqJSONArray.getJSONObject(i).getString("title"));
            faqData.put("faq", faqJSONArray.getJSONObject(i));
            appendHashMap(questionsList, "question", faqData);
          }
        } else {
          for (int i = 0; i < sectionJSONArray.length(); i++) {
            if (sectionJSONArray.getJSONObject(i).getJSONArray("faqs")
                .length() == 0) {
              continue;
            } else {
              HashMap sectionData = new HashMap();
              sectionData.put("title", sectionJSONArray.getJSONObject(i)
                  .getString("title"));
              sectionData.put("id", sectionJSONArray.getJSONObject(i)
                  .getString("id"));
              // The section's FAQs are stored as a JSON string and passed on through the section
              // extra.
              sectionData.put("faqList", sectionJSONArray.getJSONObject(i)
                  .getString("faqs"));
              appendHashMap(sectionsList, "section", sectionData);
            }
          }
        }
        // Issues are requested only after the FAQs parse; a JSON error above skips this call.
        // Success goes to issuesOnLoadHandler, and failure goes to firstIssuesHandler.
        data.getIssues(issuesOnLoadHandler, firstIssuesHandler);
      } catch (JSONException e) {
        Log.d(TAG, e.toString(), e);
      }
    }
  };

  private Handler issuesOnLoadHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        // Starts or restarts polling now that issues have loaded, then clears the loading state
        // before rebuilding from storage.
        startPoller();
        fetchingIssues = false;
        refreshIssues();
    }
  };

  private Handler issuesHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Receives results relayed from the poller thread.
      refreshIssues();
    }
  };

  /**
   * Builds the views and listeners; data loading is left to onResume, which follows this call.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    data = new HSApiData(this);
    // storage and client are the ones owned by the same HSApiData, so all of them share its state.
    storage = this.data.storage;
    client = this.data.client;
    Bundle extras = getIntent().getExtras();
    // The profile form opens this screen without extras; showConvOnReportIssue is then false.
    showConvOnReportIssue = extras != null && extras.getBoolean("showConvOnReportIssue");
    issuesHeader = HSRes.getString(this, "hs_issues_header");
    HSFunnel.pushEvent("o");
    try {
      JSONObject configData = storage.getConfig();
      if(configData.length() != 0) {
          HSConfig.updateConfig(configData);
      }
    } catch (JSONException e) {
      Log.d(TAG, e.toString(), e);
    }
    // Theme setting
    setContentView(HSRes.getId(this, "layout", "hs_helpshift_activity"));
    LinearLayout helpshiftActivityFooter;
    // When the theme's "hl" value is "true", a logo image on a black background is added to the
    // footer.
    if (HSConfig.themeData.get("hl").equals("true")) {
      helpshiftActivityFooter = (LinearLayout) findViewById(HSRes.getId(this,
          "id", "hs_helpshiftActivityFooter"));

      ImageView iv = new ImageView(this);
      iv.setImageDrawable(
          HSDraw.getBitmapDrawable(
              this, HSImages.imagesMap.get("newHSLogo")));
      iv.setBackgroundResource(android.R.color.black);
      helpshiftActivityFooter.addView(iv);
    }

    // refreshIssues and firstIssuesHandler dismiss this dialog once loading has settled.
    progressDialog = ProgressDialog.show(this, "",
        HSRes.getString(this, "hs_dm_loading"));
    progressDialog.setCancelable(true);
    activityRootView = (FrameLayout) getWindow().getDecorView()
        .findViewById(android.R.id.content);

    // Main list
    mainAdapter = new MainAdapter(this, android.R.layout.simple_list_item_1,
        mainList);
    mainListView = (ListView) findViewById(HSRes.getId(this, "id",
        "hs_mainList"));
    mainListView.setAdapter(mainAdapter);
    mainListView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // position indexes mainList directly, so it has to stay the same list the adapter renders.
        HashMap item = mainList.get(position);
        String itemType = (String) item.get("type");
        // Footer rows clear the list and set the expanded flag, which then stays set for the life
        // of the activity.
        if (itemType.equals("footer-sections")) {
          mainList.clear();
          expandSectionsList();
        } else if (itemType.equals("footer-questions")) {
          mainList.clear();
          expandQuestionsList();
        } else if (itemType.equals("footer-issues")) {
          mainList.clear();
          expandIssuesList();
        } else if (itemType.equals("issues") || itemType.equals("issues-last")) {
          String issueId = (String) ((HashMap) item.get("obj")).get("id");
          // The dialog stays up while the next screen opens; onPause dismisses it once this screen
          // leaves the front.
          progressDialog = ProgressDialog.show(HelpshiftActivity.this, "",
              HSRes.getString(HelpshiftActivity.this, "hs_dm_loading"));
          progressDialog.setCancelable(true);
          Intent i = new Intent(HelpshiftActivity.this,
              HSMessages.class);
          i.putExtra("issueId", issueId);
          startActivity(i);
        } else if (itemType.equals("section")
            || itemType.equals("sections-last")) {
          HashMap itemObj = (HashMap) item.get("obj");
          progressDialog = ProgressDialog.show(HelpshiftActivity.this, "",
              HSRes.getString(HelpshiftActivity.this, "hs_dm_loading"));
          progressDialog.setCancelable(true);
          Intent i = new Intent(HelpshiftActivity.this,
              HSQuestionsList.class);
          i.putExtra("section", itemObj);
          startActivity(i);
          HSFunnel.pushEvent("b");
        } else if (itemType.equals("question")
            || itemType.equals("questions-last")) {
          progressDialog = ProgressDialog.show(HelpshiftActivity.this, "",
              HSRes.getString(HelpshiftActivity.this, "hs_dm_loading"));
          Intent i = new Intent(HelpshiftActivity.this,
              HSQuestion.class);
          // The FAQ's JSONObject is passed as its string form.
          i.putExtra("question",
              ((HashMap) item.get("obj")).get("faq").toString());
          startActivity(i);
          HSFunnel.pushEvent("f");
        }
      }
    });

    // For search
    searchListView = (ListView) findViewById(HSRes.getId(this, "id",
        "hs_searchList"));
    searchAdapter = new SearchAdapter(this, android.R.layout.simple_list_item_1,
        searchList, true, reportClickListener);
    searchListView.setAdapter(searchAdapter);
    searchListView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        Intent i = new Intent(HelpshiftActivity.this, HSQuestion.class);
        // The full FAQ JSON string stored by initSearchList under "question" is passed on.
        i.putExtra("question",
            ((HashMap) searchList.get(position).get("obj"))
                .get("question").toString());
        startActivity(i);
        HSFunnel.pushEvent("f");
      }
    });

    helpshiftActivityHeader = (TextView) findViewById(HSRes.getId(this, "id",
        "hs_helpshiftActivityHeader"));
    search = (EditText) findViewById(HSRes.getId(this, "id", "hs_searchBox"));
    search.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        // Text changes have an effect only in search mode. A blank trimmed query lists every FAQ
        // and hides the clear button.
        if (persistSearch) {
          String searchQuery = s.toString().trim();
          if (!TextUtils.isEmpty(searchQuery)) {
            clearBtn.setVisibility(View.VISIBLE);
            initSearchList(searchQuery);
          } else {
            clearBtn.setVisibility(View.GONE);
            initSearchList();
          }
        }
      }
    });
    search.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus loads all FAQs and enters search mode. Losing focus shows the main view,
        // but persistSearch stays true, so the search view comes back on resume.
        if (hasFocus) {
          initSearchList();
          showSearch();
          persistSearch = true;
          keyboard = true;
        } else {
          showMain();
          keyboard = false;
        }
      }
    });
    clearBtn = (ImageButton) findViewById(HSRes.getId(this, "id",
        "hs_searchClearBtn"));
    clearBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Emptying the text fires onTextChanged, which reloads the full FAQ list.
        showKeyboard(v);
        search.setText("");
      }

    });
    // hide keyboard on touching search result list
    searchListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard(v);
        // Returning false lets the list still handle the touch for scrolling and clicks.
        return false;
      }
    });
  }

  private void initSearchList(String searchQuery) {
    // Fills the search list with the results of a local search for the query.
    JSONArray searchJSONArray = new JSONArray(data.localFaqSearch(searchQuery));
    initSearchList(searchJSONArray);
  }

  private void initSearchList() {
    // Fills the search list with every locally stored FAQ.
    JSONArray searchJSONArray = new JSONArray(data.getAllFaqs());
    initSearchList(searchJSONArray);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void initSearchList(JSONArray searchJSONArray) {
    searchList.clear();
    try {
      for (int i = 0; i < searchJSONArray.length(); i++) {
        HashMap searchData = new HashMap();
        searchData.put("title", searchJSONArray.getJSONObject(i)
            .getString("title"));
        searchData.put("id", searchJSONArray.getJSONObject(i)
            .getString("id"));
        searchData.put("question", searchJSONArray.getJSONObject(i)
            .toString());
        appendHashMap(searchList, "search", searchData);
      }
      // The footer row is appended even when nothing matched; with no matches, searchList holds
      // just this row.
      appendHashMap(searchList, "search-footer", "");
      searchAdapter.notifyDataSetChanged();
    } catch (JSONException e) {
      Log.d(TAG, e.toString(), e);
    }
  }

  private void hideKeyboard(View v) {
    keyboard = false;
    InputMethodManager in = (InputMethodManager) this
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly.
    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  private void showKeyboard(View v) {
    // The toggle would close a keyboard that is already open, so it runs only while the flag says
    // hidden.
    if (!keyboard) {
      keyboard = true;
      InputMethodManager inputMethodManager = (InputMethodManager) this
          .getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputMethodManager.toggleSoftInputFromWindow(
          v.getApplicationWindowToken(),
          InputMethodManager.SHOW_IMPLICIT, 0);
    }
  }

  /**
   * Makes the "s" funnel event fire once per search session; back and report reset it.
   */
  private Boolean enteredSearch = false;

  private void showSearch() {
    this.helpshiftActivityHeader.setVisibility(View.GONE);
    this.mainListView.setVisibility(View.GONE);
    this.searchListView.setVisibility(View.VISIBLE);
    if (!enteredSearch) {
      enteredSearch = true;
      HSFunnel.pushEvent("s");
    }
  }

  private void showMain() {
    this.helpshiftActivityHeader.setVisibility(View.VISIBLE);
    this.mainListView.setVisibility(View.VISIBLE);
    this.searchListView.setVisibility(View.GONE);
    this.clearBtn.setVisibility(View.GONE);
  }

  /**
   * The first back press only leaves search mode and clears its state; a back press outside search
   * reports action events and closes the screen.
   */
  public void onBackPressed() {
    if (persistSearch) {
      persistSearch = false;
      showMain();
      search.setText("");
      search.clearFocus();
      enteredSearch = false;
    } else {
      data.reportActionEvents();
      super.onBackPressed();
    }

  }

  /**
   * Leaves search mode exactly as a back press does, so the screen is in its main state when
   * HSAddIssue returns.
   */
  public void showMainOnReportIssue() {
    persistSearch = false;
    showMain();
    search.setText("");
    search.clearFocus();
    enteredSearch = false;
  }

  /**
   * Closes this screen only when the result is from HSAddIssue, the result is RESULT_OK, the
   * callFinish extra is true and showConvOnReportIssue is false. The data parameter hides the data
   * field inside this method.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (data != null) {
      Boolean callFinish = data.getBooleanExtra("callFinish", false);
      if (requestCode == callFinishRequestCode
          && resultCode == Activity.RESULT_OK) {
        if (callFinish && !showConvOnReportIssue) {
          finish();
        }
      }
    }
  }
}
