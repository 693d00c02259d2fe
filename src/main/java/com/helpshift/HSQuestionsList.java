/*
 * Lists the FAQs of one section and opens a question screen for the one clicked. When the intent
 * carries a "section" map, its FAQ text is shown at once. Otherwise a loading dialog appears, all
 * sections are fetched, and sectionsHandler picks the one whose "publish_id" matches, showing a
 * 404 toast when none does. showSection fills questionsList, the list the adapter was given, and
 * dismisses the dialog.
 */
package com.helpshift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.helpshift.customadapters.QuestionsAdapter;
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

/**
 * The questions of one FAQ section: the "section" extra (a HashMap with "title", "id" and
 * "faqList", the section's FAQs as JSON array text), or the section whose publish id is in
 * "sectionPublishId", looked up among the FAQs fetched. A click opens the question.
 */
public class HSQuestionsList extends Activity {
	public static final String TAG = "HelpShiftDebug";
	private HSApiData data;
	private ProgressDialog progressDialog;
	private TextView header;
	private QuestionsAdapter adapter;
	private ArrayList<HashMap<String, Object>> questionsList = new ArrayList<HashMap<String, Object>>();

	private Handler sectionsHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the UI thread after the fetch's reply has stored the sections.
			String publishId = getIntent().getStringExtra("sectionPublishId");
			JSONArray sections = (JSONArray) msg.obj;
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.optJSONObject(i);
				if (section.optString("publish_id").equals(publishId)) {
					// The first match wins. Its FAQ array is turned back into text so that both
					// paths go through showSection.
					showSection(section.optString("title"), section.optJSONArray("faqs").toString());
					return;
				}
			}
			Log.d(TAG, "Specified section does not exist");
			// A missing section is reported as status 404, the same as a missing resource.
			HSErrors.showFailToast(404, progressDialog, HSQuestionsList.this);
		}
	};

	private Handler failureHandler = new Handler() {
		public void handleMessage(Message msg) {
			Integer status = (Integer) ((HashMap) msg.obj).get("status");
			HSErrors.showFailToast(status, progressDialog, HSQuestionsList.this);
		}
	};

	private void showSection(String title, String faqList) {
		header.setText(title);
		// The rows are rebuilt in place because the adapter holds this same list.
		questionsList.clear();
		try {
			JSONArray faqs = new JSONArray(faqList);
			for (int i = 0; i < faqs.length(); i++) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				// Each row is of type "question" and carries the FAQ object under "obj".
				row.put("type", "question");
				row.put("obj", faqs.getJSONObject(i));
				questionsList.add(row);
			}
		} catch (JSONException e) {
			// If parsing fails partway, the rows added so far are kept and still shown.
			Log.d(TAG, "showSection", e);
		}
		adapter.notifyDataSetChanged();
		// The dialog exists only on the fetch path.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		data = new HSApiData(this);
		try {
			// A non-empty stored config is applied before the layout is set, so the theme check
			// below already sees it.
			if (data.storage.getConfig().length() != 0) {
				HSConfig.updateConfig(data.storage.getConfig());
			}
		} catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}
		setContentView(HSRes.getId(this, "layout", "hs_questions_list"));
		if (HSConfig.themeData.get("hl").equals("true")) {
			LinearLayout footer = (LinearLayout) findViewById(HSRes.getId(this, "id", "hs_questionsListFooter"));
			ImageView iv = new ImageView(this);
			iv.setImageDrawable(HSDraw.getBitmapDrawable(this, HSImages.imagesMap.get("newHSLogo")));
			iv.setBackgroundResource(android.R.color.black);
			footer.addView(iv);
		}
		header = (TextView) findViewById(HSRes.getId(this, "id", "hs_questionsListHeader"));
		adapter = new QuestionsAdapter(this, android.R.layout.simple_list_item_1, questionsList);
		ListView list = (ListView) findViewById(HSRes.getId(this, "id", "hs_mainList"));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(HSQuestionsList.this, HSQuestion.class);
				// The FAQ is passed to the question screen as JSON text under "question".
				i.putExtra("question", questionsList.get(position).get("obj").toString());
				startActivity(i);
				// HSFunnel keeps this event until it is reported.
				HSFunnel.pushEvent("f");
			}
		});

		HashMap section = (HashMap) getIntent().getSerializableExtra("section");
		if (section != null) {
			showSection((String) section.get("title"), (String) section.get("faqList"));
		} else {
			progressDialog = ProgressDialog.show(this, "", HSRes.getString(this, "hs_dm_loading"));
			// The user can cancel the dialog, but the fetch keeps running and its handler still
			// fills the list.
			progressDialog.setCancelable(true);
			data.getFaqs(sectionsHandler, failureHandler);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed on pause so the dialog is not left showing after the screen goes to the
		// background.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
