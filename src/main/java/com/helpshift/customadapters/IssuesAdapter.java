/*
 * Builds the rows of an issue list by hand, without XML layouts. Each row has a grey background
 * that alternates by position parity, a title, and a red badge holding the issue's notifCount. A
 * recycled row is refilled in place only if it contains the title view with id 24 and the current
 * item is non-null. Otherwise a new RelativeLayout is built. The view ids 24, 25 and 37 are how
 * the relative layout rules refer to sibling views, and how recycled rows are recognised.
 */
package com.helpshift.customadapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.res.layout.LayoutUtils;
import com.helpshift.viewstructs.HSIssueData;

import java.util.List;

public class IssuesAdapter extends ArrayAdapter{
	private int id;
    private List<HSIssueData> items;
    private Context c;
    private LayoutUtils lu;
    
    public IssuesAdapter(Context context, int textViewResourceId, List<HSIssueData> objects) {
        super(context, textViewResourceId, objects);
        this.c = context;
        this.id = textViewResourceId;
        this.items = objects;
        this.lu = new LayoutUtils(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// A row built for a null item has no views 24 and 25, and a null item gets a new row.
    	if(convertView != null && convertView.findViewById(24) != null && this.items.get(position) != null){
    		// The colour is recomputed on reuse because the recycled row may have sat at a
    		// position of the other parity; for example, a row moved from position 3 to 4 turns
    		// from #e9e9e9 to #f1f1f1.
    		convertView.setBackgroundColor(Color.parseColor(position%2 == 0 ? "#f1f1f1" : "#e9e9e9"));
    		TextView issue = (TextView) convertView.findViewById(24);
    		issue.setText(this.items.get(position).title);
    		
    		TextView notification = (TextView) convertView.findViewById(25);
    		if(this.items.get(position).notifCount != 0){
    			notification.setVisibility(View.VISIBLE);
    			notification.setText(Integer.toString(this.items.get(position).notifCount));
    		}else{
    			// INVISIBLE rather than GONE keeps the badge's space, so the title width stays the
    			// same whether the count is zero or not.
    			notification.setVisibility(View.INVISIBLE);
    		}
    		
    		return convertView;
    	}else{    		
    		
			RelativeLayout row = new RelativeLayout(this.c);
			
			if(position%2 == 0){
				row.setBackgroundColor(Color.parseColor("#f1f1f1"));	
			}else{
				row.setBackgroundColor(Color.parseColor("#e9e9e9"));
			}
			
			
			// A null item gives a bare coloured row with no children, so it later fails the id-24
			// check and is never refilled with content.
			if(this.items.get(position) != null){
				
				RelativeLayout wrapper = new RelativeLayout(this.c);
				wrapper.setLayoutParams(new ViewGroup.LayoutParams(
				        ViewGroup.LayoutParams.FILL_PARENT,
				        ViewGroup.LayoutParams.WRAP_CONTENT));
				row.addView(wrapper);
				
				TextView issue = new TextView(this.c);
				issue.setId(24);
				issue.setTextColor(Color.parseColor("#555555"));
				issue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				issue.setText(this.items.get(position).title);
				// A width of 0 combined with ALIGN_PARENT_LEFT and LEFT_OF 25 stretches the title
				// from the left edge to the badge's left edge.
				RelativeLayout.LayoutParams issueParams = new RelativeLayout.LayoutParams(0,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				issueParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// This refers to the badge before the badge is added; RelativeLayout resolves
				// sibling ids at layout time, so the order of addView calls does not matter.
				issueParams.addRule(RelativeLayout.LEFT_OF, 25);
				issue.setLayoutParams(issueParams);
				lu.setPadding(issue, 15, 10, 0, 10);
				
				// A text view with 1px text, no text set and a dark background serves as a thin
				// strip placed under the title.
				TextView stub = new TextView(this.c);
				stub.setId(37);
				stub.setTextSize(TypedValue.COMPLEX_UNIT_PX,1);
				stub.setBackgroundColor(Color.parseColor("#494d60"));
				RelativeLayout.LayoutParams stubParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				stubParams.addRule(RelativeLayout.BELOW, 24);
				stub.setLayoutParams(stubParams);
				wrapper.addView(stub);
				wrapper.addView(issue);
				
				TextView notification = new TextView(this.c);
				notification.setId(25);
				notification.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				notification.setTextColor(Color.parseColor("#FFFFFF"));
				// The badge background is the nine-patch registered under "redBadge", so it
				// stretches with the count's width.
				notification.setBackgroundDrawable(HSDraw.getNinePatchDrawable(c, HSImages.ninePatchImages.get("redBadge")));
				lu.setPadding(notification, 10, 5, 10, 5);
				
				if(this.items.get(position).notifCount != 0){
					notification.setVisibility(View.VISIBLE);
					notification.setText(Integer.toString(this.items.get(position).notifCount));
				}else{
					notification.setVisibility(View.INVISIBLE);				
				}
				
				RelativeLayout.LayoutParams notificationParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				notificationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				notificationParams.addRule(RelativeLayout.CENTER_VERTICAL);
				// The 15-unit right margin goes through calcPixels, so it scales the same way as
				// the paddings set through LayoutUtils.
				notificationParams.setMargins(0, 0, this.lu.calcPixels(15), 0);
				
				notification.setLayoutParams(notificationParams);
				wrapper.addView(notification);
			}       
			
			convertView = row;
			return convertView;
    	}
    }
}
