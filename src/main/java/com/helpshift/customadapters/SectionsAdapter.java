/*
 * Shows a list of plain strings as padded TextViews with alternating grey backgrounds. A new
 * TextView is built on every call and convertView is never reused, so there is no recycled state
 * to reset.
 */
package com.helpshift.customadapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.helpshift.res.layout.LayoutUtils;

import java.util.List;

public class SectionsAdapter extends ArrayAdapter {

	private int id;
    private List<String> items;
    private Context c;
    private LayoutUtils lu;
    
    public SectionsAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.c = context;
        this.id = textViewResourceId;
        this.items = objects;
        this.lu = new LayoutUtils(context);
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		    		    							
		TextView section = new TextView(this.c);
		section.setText(this.items.get(position));
		section.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		section.setTextColor(Color.parseColor("#555555"));
		lu.setPadding(section, 15, 10, 0, 10);
	
		// Even positions get #f1f1f1 and odd ones #e9e9e9; for example, position 3 is odd and so
		// gets #e9e9e9.
		if(position%2 == 0){
			section.setBackgroundColor(Color.parseColor("#f1f1f1"));	
		}else{
			section.setBackgroundColor(Color.parseColor("#e9e9e9"));
		}
		
		return section;
	  
		
    }
}
