/*
 * Turns the conversation's HSMsg list into rows for the HSMessages screen. The row type is the
 * position of the message's type string in a fixed list of names, and getView switches on that
 * number to pick the layout builder. It passes along the view the list hands back, so each builder
 * can reuse it.
 */
package com.helpshift.customadapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.helpshift.HSMessages;
import com.helpshift.res.layout.MessagesAdapterLayouts;
import com.helpshift.viewstructs.HSMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The conversation's rows: each HSMsg's type names the MessagesAdapterLayouts method that builds
 * its row, and rows are recycled only for the same type. The rows' own buttons act; the rows
 * themselves are not clickable.
 */
public class MessagesAdapter extends ArrayAdapter<HSMsg> {
	/**
	 * The order here is the contract with getView's cases: index 0 is "txtAdmin" and 16 is "ar",
	 * so inserting or reordering a name shifts every later case; getViewTypeCount returns its
	 * size, 17, covering every index the list can yield.
	 */
	private static final List<String> TYPES = Arrays.asList("txtAdmin", "txtMobile", "cb", "btnContainerCb",
			"inProgressCb", "ca", "cr", "rsc", "btnContainerRsc", "inProgressRsc", "previewRsc", "sc",
			"inProgressSc", "rar", "btnContainerRar", "inProgressRar", "ar");
	/**
	 * The same list handed to super, so position lookups here see exactly what the ArrayAdapter
	 * holds.
	 */
	private ArrayList<HSMsg> items;
	private MessagesAdapterLayouts mLayout;

	public MessagesAdapter(HSMessages context, int textViewResourceId, ArrayList<HSMsg> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		mLayout = new MessagesAdapterLayouts(context);
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return TYPES.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A type string not in TYPES gives -1, which Android's list treats as
		// ITEM_VIEW_TYPE_IGNORE, so that row is never recycled.
		return TYPES.indexOf(items.get(position).type);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		HSMsg item = items.get(position);
		// The builders for button, in-progress and preview rows also take the position.
		switch (getItemViewType(position)) {
		case 0:
			return mLayout.txtAdminView(view, item);
		case 1:
			return mLayout.txtMobileView(view, item);
		case 2:
			return mLayout.cbView(view, item, position);
		case 3:
			return mLayout.btnContainerCbView(view, item, position);
		case 4:
			return mLayout.inProgressCbView(view, item, position);
		case 5:
			return mLayout.caView(view, item);
		case 6:
			return mLayout.crView(view, item);
		case 7:
			return mLayout.rscView(view, item, position);
		case 8:
			return mLayout.btnContainerRscView(view, item, position);
		case 9:
			return mLayout.inProgressRscView(view, item, position);
		case 10:
			return mLayout.previewRscView(view, item, position);
		case 11:
			return mLayout.scView(view, item);
		case 12:
			return mLayout.inProgressScView(view, item, position);
		case 13:
			return mLayout.rarView(view, item, position);
		case 14:
			return mLayout.btnContainerRarView(view, item, position);
		case 15:
			return mLayout.inProgressRarView(view, item, position);
		// Reached both for "ar" (index 16) and for any unknown type (-1).
		default:
			return mLayout.arView(view, item);
		}
	}
}
