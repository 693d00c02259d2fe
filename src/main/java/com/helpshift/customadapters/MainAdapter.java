/*
 * Renders a mixed list in which each item is a map holding a "type" string and an "obj" payload.
 * getItemViewType folds the type strings into eleven view types, so that "-last" and "question"
 * variants share layouts with their section or issue counterparts. getView asks MainAdapterLayout
 * for a view of that type, caches its TextViews in a ViewHolder stored as the view's tag, and then
 * fills them according to the item's type string. isEnabled makes headers, stubs, the logo and the
 * loading row not clickable.
 */
package com.helpshift.customadapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.helpshift.res.layout.MainAdapterLayout;
import com.helpshift.util.HSRes;

import java.util.ArrayList;
import java.util.HashMap;

public class MainAdapter extends ArrayAdapter {

	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private Context c;
	private int resId;
	private MainAdapterLayout mLayout;
	private static final int TYPE_ISSUES = 0;
	private static final int TYPE_SECTION = 1;
	private static final int TYPE_FAQ_HEADER = 2;
	private static final int TYPE_ISSUES_HEADER = 3;
	private static final int TYPE_FOOTER_SECTION = 4;
	private static final int TYPE_FOOTER_ISSUES = 5;
	private static final int TYPE_ISSUES_LAST = 6;
	private static final int TYPE_SECTIONS_LAST = 7;
	private static final int TYPE_STUB = 8;
	private static final int TYPE_LOGO = 9;
	private static final int TYPE_ISSUES_LOADING = 10;

	public MainAdapter(Context context, int textViewResourceId,
			ArrayList<HashMap<String, Object>> items) {
		super(context, textViewResourceId, items);
		this.c = context;
		this.resId = textViewResourceId;
		this.items = items;
		mLayout = new MainAdapterLayout(context);
	}

	@Override
	public boolean isEnabled(int position){
		// Types are compared to the literals with !=, so a row is disabled only when its type
		// string is the same object as one of these five literals.
		if(items.get(position).get("type") != "issues-header" && items.get(position).get("type") != "faq-header" && items.get(position).get("type") != "stub" && items.get(position).get("type") != "logo" && items.get(position).get("type") != "issues-loading"){
			return true;
		}else{
			return false;
		}
	}
	@Override
	  public int getViewTypeCount() {
	    // This must equal the number of TYPE_ constants (0 to 10), because ListView requires each
	    // value from getItemViewType to fall below this count.
	    return 11;
	  }
	
	 @Override
	  public int getItemViewType(int position) {
		HashMap item = items.get(position);
	    // A type string matching no branch falls back to TYPE_ISSUES; a missing "type" key throws
	    // at the first equals call.
	    int type = TYPE_ISSUES;
	    
	    if(item.get("type").equals("issues")){
	    	type = TYPE_ISSUES;
	    }else if(item.get("type").equals("section") || item.get("type").equals("question")){
	    	type = TYPE_SECTION;
	    }else if(item.get("type").equals("faq-header")){
	    	type = TYPE_FAQ_HEADER;	    		
	    }else if(item.get("type").equals("issues-header")){
    		type = TYPE_ISSUES_HEADER;
    	}else if(item.get("type").equals("footer-sections") || item.get("type").equals("footer-questions")){
    		type = TYPE_FOOTER_SECTION;
    	}else if(item.get("type").equals("footer-issues")){
    		type = TYPE_FOOTER_ISSUES;
    	}else if(item.get("type").equals("issues-last")){
    		type = TYPE_ISSUES_LAST;
    	}else if(item.get("type").equals("sections-last") || item.get("type").equals("questions-last")){
    		type = TYPE_SECTIONS_LAST;
    	}else if(item.get("type").equals("stub")){
    		type = TYPE_STUB;
    	}else if(item.get("type").equals("logo")){
    		type = TYPE_LOGO;
    	}else if(item.get("type").equals("issues-loading")){
    		type = TYPE_ISSUES_LOADING;
    	}
	    return type;
	  }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		HashMap item = items.get(position);
		int type = this.getItemViewType(position);
		ViewHolder holder;
		
		// The holder is created only for a new view. ListView recycles views per view type, so a
		// reused view already carries a holder of the matching shape.
		if (view == null) {
			holder = new ViewHolder();
			
			switch(type){
			case TYPE_ISSUES:
				view = mLayout.getIssueView("middle");
				holder.text = (TextView) view.findViewById(52);
				// Only the issue types fill holder.notif; other types leave it null, which is why
				// only issue items touch it below.
				holder.notif = (TextView) view.findViewById(53);
				break;
			case TYPE_ISSUES_LAST:
				view = mLayout.getIssueView("last");
				holder.text = (TextView) view.findViewById(52);
				holder.notif = (TextView) view.findViewById(53);
				break;
			case TYPE_SECTION:
				view = mLayout.getSectionView("middle");
				holder.text = (TextView) view.findViewById(52);
				break;
			case TYPE_SECTIONS_LAST:
				view = mLayout.getSectionView("last");
				holder.text = (TextView) view.findViewById(52);
				break;
			case TYPE_FAQ_HEADER:
				view = mLayout.getFAQHeaderView();
				holder.text = (TextView) view.findViewById(52);
				break;
			case TYPE_ISSUES_HEADER:
				view = mLayout.getIssuesHeaderView();
				holder.text = (TextView) view.findViewById(52);
				break;
			case TYPE_FOOTER_SECTION:
				view = mLayout.getFAQFooterView();
				holder.text = (TextView) view.findViewById(52);
				break;
			case TYPE_FOOTER_ISSUES:
				view = mLayout.getIssuesFooterView();
				holder.text = (TextView) view.findViewById(52);
				break;
			case TYPE_STUB:
				view = mLayout.getStubView();
				// Stub and logo views are looked up by id 37 instead of 52.
				holder.text = (TextView) view.findViewById(37);
				break;
			case TYPE_LOGO:
				view = mLayout.getLogoView();
				holder.text = (TextView) view.findViewById(37);
				break;
			case TYPE_ISSUES_LOADING:
				view = mLayout.getIssuesLoadingView();
				holder.text = (TextView) view.findViewById(52);
				break;
			}

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (item.get("type").equals("issues") || item.get("type").equals("issues-last")) {
			HashMap itemData = (HashMap) item.get("obj");
			holder.text.setText(itemData.get("title").toString());
			// notifCount is compared as text, so the Integer 0 and the String "0" both hide the
			// badge. Any other value, such as 2, shows "2". VISIBLE is set again because a
			// recycled view may have been hidden.
			if(itemData.get("notifCount").toString().equals("0")){				
				holder.notif.setVisibility(TextView.GONE);
			}else{
				holder.notif.setText(itemData.get("notifCount").toString());
				holder.notif.setVisibility(TextView.VISIBLE);
			}
		}else if (item.get("type").equals("section") || item.get("type").equals("sections-last") || item.get("type").equals("question") || item.get("type").equals("questions-last")) {
			HashMap itemData = (HashMap) item.get("obj");
			holder.text.setText(itemData.get("title").toString());
		} else if (item.get("type").equals("footer-sections")) {
			// "count" is parsed from its toString, so either an Integer or a numeric String works.
			// It is passed twice, once to choose the plural form and once as the format argument.
			int count = Integer.parseInt((((HashMap) item.get("obj")).get(
					"count")).toString());
			holder.text.setText(HSRes.getQuantityString(c, "hs_no_of_sections", count, count));
		} else if (item.get("type").equals("footer-questions")) {
			int count = Integer.parseInt((((HashMap) item.get("obj")).get(
					"count")).toString());
			holder.text.setText(HSRes.getQuantityString(c, "hs_no_of_questions", count, count));
		} else if (item.get("type").equals("footer-issues")) {
			int count = Integer.parseInt((((HashMap) item.get("obj")).get(
					"count")).toString());
			holder.text.setText(HSRes.getQuantityString(c, "hs_no_of_issues", count, count));
		} else if (item.get("type").equals("faq-header") || item.get("type").equals("issues-header") || item.get("type").equals("issues-loading")) {
			holder.text.setText(item.get("obj").toString());
		} else if (item.get("type").equals("stub") && position == 0) {
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,1);
		} else if (item.get("type").equals("stub")) {
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}
		return view;
	}

	/**
	 * Caches the row's TextViews so that recycled views avoid repeated findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView text;
		public TextView notif;
	}
}
