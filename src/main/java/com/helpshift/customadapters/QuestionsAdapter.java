/*
 * Renders FAQ question rows and a logo row from maps that hold a "type" string and a JSONObject
 * under "obj". The two view types share one ViewHolder, with text set only for question rows.
 * Titles are read from the JSON on every bind.
 */
package com.helpshift.customadapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.helpshift.res.layout.LayoutUtils;
import com.helpshift.res.layout.QuestionsAdapterLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsAdapter extends ArrayAdapter {

	static String TAG = "HelpShiftDebug";
	private ArrayList<HashMap<String, Object>> items;
	private int id;
	private Context c;
	private int hPadd = 15;
	private int vPadd = 12;
	private LayoutUtils lu;
	private QuestionsAdapterLayout mLayout;
	private static final int TYPE_ROW = 0;
	private static final int TYPE_LOGO = 1;

	public QuestionsAdapter(Context context, int textViewResourceId,
			ArrayList<HashMap<String, Object>> objects) {
		super(context, textViewResourceId, objects);
		this.c = context;
		this.id = textViewResourceId;
		this.items = objects;
		lu = new LayoutUtils(context);
		mLayout = new QuestionsAdapterLayout(c);
	}

	@Override
	public boolean isEnabled(int position) {
		// A reference comparison with the literal, so only a type string that is the same object
		// as "logo" disables the row.
		if (items.get(position).get("type") != "logo") {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 0;
		if(items.get(position).get("type").equals("logo")){
			type = TYPE_LOGO;
		}else{
			type = TYPE_ROW;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap item = items.get(position);
		// The cast runs before the type check, so a logo item's "obj" must be a JSONObject or
		// null.
		JSONObject questionData = (JSONObject) item.get("obj");
		int type = this.getItemViewType(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			switch(type){
			case TYPE_ROW:
				convertView = mLayout.getQuestionView();
				holder.text = (TextView) convertView.findViewById(52);
				convertView.setTag(holder);
				break;
			case TYPE_LOGO:
				convertView = mLayout.getLogoView();
				// Logo rows get a holder whose text stays null; the type check below keeps them
				// from being bound.
				convertView.setTag(holder);
				break;
			}
			
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(!item.get("type").equals("logo")){
			try {
				holder.text.setText(questionData.getString("title"));
			} catch (JSONException e) {
				Log.d(TAG, e.toString(), e);
			}
		}
				
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView text;
	}
}
