package com.helpshift.customadapters;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.helpshift.res.layout.SearchAdapterLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The search results ("search" rows, whose "obj" holds the FAQ's "title") and the "search-footer"
 * row, whose report button calls the listener given; both are drawn by SearchAdapterLayout.
 */
public class SearchAdapter extends ArrayAdapter {
	private ArrayList<HashMap<String, Object>> items;
	private SearchAdapterLayout mLayout;
	private static final int TYPE_RESULT = 0;
	private static final int TYPE_FOOTER = 1;

	public SearchAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> items,
			Boolean showReportIssue, OnClickListener reportClickListener) {
		super(context, textViewResourceId, items);
		this.items = items;
		mLayout = new SearchAdapterLayout(context, showReportIssue, reportClickListener);
	}

	@Override
	public boolean isEnabled(int position) {
		// Only results open a FAQ; the footer acts through its button.
		return getItemViewType(position) == TYPE_RESULT;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).get("type").equals("search-footer") ? TYPE_FOOTER : TYPE_RESULT;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_FOOTER) {
			return view != null ? view : mLayout.getSearchFooter();
		}
		if (view == null) {
			view = mLayout.getResultView();
		}
		HashMap itemData = (HashMap) items.get(position).get("obj");
		((TextView) view.findViewById(52)).setText(itemData.get("title").toString());
		return view;
	}
}
