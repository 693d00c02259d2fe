/*
 * Shows a FAQ home screen that fetches FAQ sections through HSApiData and lets the user browse
 * them or search them locally. sectionHandler turns the fetched JSON into sectionsList or
 * questionsList, and updateMainList flattens those into typed rows in mainList, which MainAdapter
 * draws. Focusing the search box swaps in searchListView, filled from local search results, and
 * persistSearch keeps that mode until Back or Report Issue resets it. Report Issue opens
 * HSAddIssue for a result, and a positive result can close this screen.
 */
package com.helpshift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

public class HSFaqs extends Activity {

	public static final String TAG = "HelpShiftDebug";

	/**
	 * The storage and client fields are taken from this object in onCreate, so all three share one
	 * source.
	 */
	private HSApiData data;
	private HSStorage storage;
	private HSApiClient client;

	private ProgressDialog progressDialog;
	private TextView sectionHeader;
	private EditText search;
	private ImageButton clearBtn;

	/**
	 * Each list holds row maps built by appendHashMap, with a "type" key choosing the row kind and
	 * an "obj" key holding its payload.
	 */
	private ArrayList<HashMap<String, Object>> sectionsList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> questionsList = new ArrayList<HashMap<String, Object>>();

	private ArrayList<HashMap<String, Object>> mainList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> searchList = new ArrayList<HashMap<String, Object>>();

	private ListView mainListView;
	private ListView searchListView;

	private MainAdapter mainAdapter;
	private SearchAdapter searchAdapter;
	/**
	 * True while search mode should persist; it gates the text watcher and stops onResume from
	 * switching back to the main list.
	 */
	private Boolean persistSearch = false;
	/**
	 * Tracks whether the soft keyboard is believed shown, so showKeyboard's toggle call is not
	 * made twice.
	 */
	private Boolean keyboard = false;

	/**
	 * Wraps a payload in a row map so both adapters can switch on "type" and read "obj".
	 */
	private void appendHashMap(ArrayList list, Object type, Object obj) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("obj", obj);
		list.add(map);
	}

	private Boolean sectionsExpanded = false;
	private Boolean questionsExpanded = false;

	/**
	 * Expansion appends rows to mainList, so callers clear mainList first to avoid duplicate rows.
	 */
	private void expandSectionsList() {
		sectionsExpanded = true;
		updateMainList();
	}

	private void expandQuestionsList() {
		questionsExpanded = true;
		updateMainList();
	}

	/**
	 * Rows are appended without clearing mainList, so every caller clears it first. A list longer
	 * than three shows three rows plus a footer with the hidden count; for 5 sections that is 3
	 * rows and a footer with count 2. Otherwise the last row is retyped so the adapter can style
	 * it. That retyping changes the shared map in sectionsList or questionsList, so it persists
	 * after later rebuilds.
	 */
	private void updateMainList() {
		appendHashMap(mainList, "stub", null);
		appendHashMap(mainList, "faq-header", "FAQ");

		if (sectionsList.size() > 0) {
			if (sectionsExpanded == false && sectionsList.size() > 3) {
				List<HashMap<String, Object>> threeSections = sectionsList.subList(0, 3);
				mainList.addAll(threeSections);
				HashMap<String, Object> faqFooter = new HashMap<String, Object>();
				faqFooter.put("count", sectionsList.size()-3);
				appendHashMap(mainList, "footer-sections", faqFooter);
			} else {
				Integer size = sectionsList.size();
				mainList.addAll(sectionsList.subList(0, size-1));
				HashMap<String, Object> lastItem = sectionsList.get(size-1);
				lastItem.put("type","sections-last");
				mainList.add(lastItem);
			}
		}

		if (questionsList.size() > 0) {
			if (questionsExpanded == false && questionsList.size() > 3) {
				List<HashMap<String, Object>> threeQuestions = questionsList.subList(0, 3);
				mainList.addAll(threeQuestions);
				HashMap<String, Object> faqFooter = new HashMap<String, Object>();
				faqFooter.put("count", questionsList.size()-3);
				appendHashMap(mainList, "footer-questions", faqFooter);
			} else {
				Integer size = questionsList.size();
				mainList.addAll(questionsList.subList(0, size-1));
				HashMap<String, Object> lastItem = questionsList.get(size-1);
				lastItem.put("type","questions-last");
				mainList.add(lastItem);
			}
		}

		appendHashMap(mainList, "stub", null);

		mainAdapter.notifyDataSetChanged();
	}

	public void onPause() {
		super.onPause();
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
	}

	public void onResume() {

		// Leaves the search view in place when returning from a question opened while searching.
		if(!persistSearch) {
			showMain();
		}
		try {
			JSONObject configData = storage.getConfig();
			// An empty stored config is skipped, so current HSConfig values stay.
			if(configData.length()!=0)
				HSConfig.updateConfig(configData);
			// Results arrive on sectionHandler, or failureHandler on error; either one ends the
			// loading dialog.
			data.getFaqs(sectionHandler, failureHandler);
		} catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}
		super.onResume();
	}

	private Boolean showConvOnReportIssue;
	private Boolean showReportIssue;
	/**
	 * Request code that onActivityResult matches to spot the HSAddIssue result.
	 */
	private int callFinishRequestCode = 1;
	/**
	 * Makes the "s" funnel event fire once per search session; it is reset when search mode ends.
	 */
	private Boolean enteredSearch = false;

	private View.OnClickListener reportClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			Intent i = new Intent(HSFaqs.this, HSAddIssue.class);
			i.putExtra("message", search.getText().toString());
			// Search mode is reset before launching, so the box is empty and the main list shows
			// on return.
			showMainOnReportIssue();
			i.putExtra("showConvOnReportIssue", getIntent().getExtras().getBoolean("showConvOnReportIssue"));
			startActivityForResult(i, callFinishRequestCode);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		showConvOnReportIssue = getIntent().getExtras().getBoolean("showConvOnReportIssue");
		
		data = new HSApiData(this);
		storage = data.storage;
		client = data.client;

		HSFunnel.pushEvent("o");

		setContentView(HSRes.getId(this, "layout", "hs_faqs"));


		// When theme flag "hl" is "true", a logo image is added to the footer layout.
		if(HSConfig.themeData.get("hl").equals("true")){
			int faqsFooterId = HSRes.getId(this, "id", "hs_faqsFooter");
			LinearLayout faqsFooter = (LinearLayout)findViewById(faqsFooterId);
			ImageView iv = new ImageView(this);
			iv.setImageDrawable(HSDraw.getBitmapDrawable(this, HSImages.imagesMap.get("newHSLogo")));
			iv.setBackgroundResource(android.R.color.black);
			faqsFooter.addView(iv);
		}
		
		// This dialog stays up until sectionHandler dismisses it or failureHandler passes it to
		// HSErrors.
		progressDialog = ProgressDialog.show(this, "", HSRes.getString(this, "hs_dm_loading"));
		progressDialog.setCancelable(true);

		activityRootView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);

		mainListView = (ListView) findViewById(HSRes.getId(this, "id", "hs_mainList"));

		mainAdapter = new MainAdapter(this, android.R.layout.simple_list_item_1, mainList);
		mainListView.setAdapter(mainAdapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> item = mainList.get(position);
				String itemType = (String)item.get("type");

				// Footer rows clear mainList and rebuild it with that group fully shown.
				if(itemType.equals("footer-sections")) {
					mainList.clear();
					expandSectionsList();
				} else if(itemType.equals("footer-questions")) {
					mainList.clear();
					expandQuestionsList();


					// Send to question list
				} else if(itemType.equals("section") || itemType.equals("sections-last")) {

					@SuppressWarnings("unchecked")
					HashMap<String, Object> itemObj = (HashMap<String, Object>) item.get("obj");
					// The dialog opened before moving to another screen is dismissed in onPause.
					progressDialog = ProgressDialog.show(HSFaqs.this, "", HSRes.getString(HSFaqs.this, "hs_dm_loading"));
					progressDialog.setCancelable(true);

					Intent i = new Intent(HSFaqs.this, HSQuestionsList.class);
					i.putExtra("section", itemObj);
					startActivity(i);
					HSFunnel.pushEvent("b");

				} else if(itemType.equals("question") || itemType.equals("questions-last")) {

					progressDialog = ProgressDialog.show(HSFaqs.this, "", HSRes.getString(HSFaqs.this, "hs_dm_loading"));

					Intent i = new Intent(HSFaqs.this, HSQuestion.class);
					// The question screen gets the FAQ as JSON text taken from the row's "faq"
					// JSONObject.
					i.putExtra("question", ((HashMap<String, Object>)item.get("obj")).get("faq").toString());
					startActivity(i);
					HSFunnel.pushEvent("f");

				}
			}
		});

		searchListView = (ListView) findViewById(HSRes.getId(this, "id", "hs_searchList"));
		
		showReportIssue = getIntent().getExtras().getBoolean("showReportIssue", true);
		
		searchAdapter = new SearchAdapter(this, android.R.layout.simple_list_item_1, searchList, showReportIssue, reportClickListener);
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(HSFaqs.this, HSQuestion.class);
				// Search rows carry the whole FAQ JSON as a string under "question", as stored by
				// initSearchList.
				i.putExtra("question",((HashMap<String, Object>)searchList.get(position).get("obj")).get("question").toString());
				startActivity(i);
				HSFunnel.pushEvent("f");
			}
		});

		sectionHeader = (TextView) findViewById(HSRes.getId(this, "id", "hs_faqsHeader"));


		search = (EditText) findViewById(HSRes.getId(this, "id", "hs_searchBox"));
		search.setHint(HSConfig.themeData.get("sp"));
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Only reacts in search mode, so the setText("") calls made after persistSearch is
				// set to false do not refill the search list.
				if(persistSearch==true){
					String searchQuery = s.toString().trim();

					//Show clear icon only when the search box has a query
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

		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows every FAQ before anything is typed; losing focus goes back
				// to the main list but keeps persistSearch set.
				if(hasFocus) {
					initSearchList();
					showSearch();
					persistSearch=true;
					keyboard=true;
				}
				else {
					showMain();
					keyboard=false;
				}
			}
		});

		clearBtn = (ImageButton)findViewById(HSRes.getId(this, "id", "hs_searchClearBtn"));
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is shown before the box is cleared, and clearing it fires the text
				// watcher, which reloads the full list.
				showKeyboard(v);
				search.setText("");
			}
		});

		searchListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false hides the keyboard while still letting the list scroll and take
				// clicks.
				hideKeyboard(v);
				return false;
			}
		});

	}

	private void initSearchList(String searchQuery) {
		JSONArray searchJSONArray = new JSONArray(data.localFaqSearch(searchQuery));
		initSearchList(searchJSONArray);
	}

	private void initSearchList() {
		JSONArray searchJSONArray = new JSONArray(data.getAllFaqs());
		initSearchList(searchJSONArray);
	}

	/**
	 * Rebuilds searchList in place, since the adapter holds this same list. A footer row is added
	 * whenever Report Issue is enabled; otherwise it is added only for an empty result, so zero
	 * matches still show one row.
	 */
	private void initSearchList(JSONArray searchJSONArray) {
		searchList.clear();
		try {
			for(int i=0; i<searchJSONArray.length(); i++) {
				HashMap<String, Object> searchData = new HashMap<String, Object>();
				searchData.put("title", searchJSONArray.getJSONObject(i).getString("title"));
				searchData.put("id", searchJSONArray.getJSONObject(i).getString("id"));
				searchData.put("question", searchJSONArray.getJSONObject(i).toString());
				appendHashMap(searchList, "search", searchData);
			}
			if(showReportIssue)
				appendHashMap(searchList, "search-footer", "");
			else{
				if(searchJSONArray.length()==0)
					appendHashMap(searchList, "search-footer", "");
			}
			searchAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}

	}

	private void hideKeyboard(View view) {
		keyboard = false;
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showKeyboard(View view) {
		// toggleSoftInputFromWindow toggles, so the flag keeps an already shown keyboard from
		// being hidden.
		if(keyboard==false){
			keyboard=true;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	private void showSearch() {
		sectionHeader.setVisibility(View.GONE);
		mainListView.setVisibility(View.GONE);
		searchListView.setVisibility(View.VISIBLE);
		if(enteredSearch == false) {
			enteredSearch = true;
			HSFunnel.pushEvent("s");
		}
	}

	private void showMain() {
		sectionHeader.setVisibility(View.VISIBLE);
		mainListView.setVisibility(View.VISIBLE);
		searchListView.setVisibility(View.GONE);
		clearBtn.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// The first Back leaves search mode; only a Back from the main view reports action events
		// and closes the screen.
		if(persistSearch==true){
			persistSearch = false;
			showMain();
			search.setText("");
			search.clearFocus();
			enteredSearch = false;
		}
		else {
			data.reportActionEvents();
			super.onBackPressed();
		}
	}
	
	private FrameLayout activityRootView;
	
	public void showMainOnReportIssue() {
		persistSearch = false;
		showMain();
		search.setText("");
		search.clearFocus();
		enteredSearch = false;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This screen closes only for the HSAddIssue request with RESULT_OK and a true
        // "callFinish" extra, and only when showConvOnReportIssue is false.
        Boolean callFinish = false;
        if(data!=null){
        	callFinish = data.getBooleanExtra("callFinish", false);        
        	
	        if (requestCode == callFinishRequestCode) {
	            if (resultCode == RESULT_OK) {
	                if(callFinish && !showConvOnReportIssue) 
	                	HSFaqs.this.finish();
	            }
	        }
        }
    }
	
	private Handler failureHandler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);

			HashMap<String, Object> failureData = (HashMap<String, Object>) message.obj;

			Integer status = (Integer) failureData.get("status");
			
			// The status from the failure map goes to HSErrors along with progressDialog, so the
			// error path can handle the loading dialog.
			HSErrors.showFailToast(status,progressDialog,HSFaqs.this);
		}
	};

	private Handler sectionHandler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);

			// Indexes of sections with at least one FAQ; empty sections are left out of every row.
			ArrayList<Integer> populatedSectionsList = new ArrayList<Integer>();

			try {
				JSONArray sectionJSONArray = (JSONArray) message.obj;
				sectionsList.clear();
				questionsList.clear();

				for(int i=0; i<sectionJSONArray.length(); i++) {
					if(sectionJSONArray.getJSONObject(i).getJSONArray("faqs").length()!=0)
						populatedSectionsList.add(i);
				}

				// Whether section list or question list depends on if there is only one section or not
				if(populatedSectionsList.size() == 1) {

					JSONArray faqJSONArray = sectionJSONArray.getJSONObject(populatedSectionsList.get(0)).getJSONArray("faqs");

					// Add faqs to the question list
					for(int i=0; i<faqJSONArray.length(); i++) {
						HashMap<String, Object> faqData = new HashMap<String, Object>();
						faqData.put("title", faqJSONArray.getJSONObject(i).getString("title"));
						faqData.put("faq", faqJSONArray.getJSONObject(i));
						appendHashMap(questionsList, "question", faqData);
					}
				} else {

					// Add section to section list
					for(int i=0; i<sectionJSONArray.length(); i++) {

						// Only add the section if it has questions
						if(sectionJSONArray.getJSONObject(i).getJSONArray("faqs").length()!=0)
						{
							HashMap<String, Object> sectionData = new HashMap<String, Object>();
							sectionData.put("title", sectionJSONArray.getJSONObject(i).getString("title"));
							sectionData.put("id", sectionJSONArray.getJSONObject(i).getString("id"));
							// The section's FAQs are stored as a string via getString for the
							// questions-list screen.
							sectionData.put("faqList", sectionJSONArray.getJSONObject(i).getString("faqs"));
							appendHashMap(sectionsList, "section", sectionData);

						}
					}

				}

				// Dismiss progressDialog after successful data load
				progressDialog.dismiss();

				// mainList is cleared because updateMainList only appends.
				mainList.clear();
				updateMainList();
			} catch (JSONException e) {
				Log.d(TAG, e.toString(), e);
			}

		}
	};
}
