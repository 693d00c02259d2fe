/*
 * Builds the rows of a search result list: a themed result row with a divider, a spacer, a logo
 * row, and a footer that changes with whether a report action is offered. The constructor looks up
 * three theme attribute IDs and stores the report flag and click listener. Of the methods here,
 * only getSearchFooter reads the flag and listener, wiring the listener to the button it creates.
 * hPadd and vPadd are public, so other code can change the dp padding used by later calls.
 */
package com.helpshift.res.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSRes;

public class SearchAdapterLayout {
	Context context;
	LayoutUtils layoutUtils;
	public int hPadd = 15;
	public int vPadd = 12;
	private int sectionItemTextStyleId;
	private int sectionItemDividerStyleId;

	private int searchFooterButtonStyleId;
	private boolean showReportIssue;
	private OnClickListener clickListner;

	/**
	 * showReportIssue is a Boolean unboxed on assignment, so null throws NullPointerException
	 * here.
	 */
	public SearchAdapterLayout(Context context, Boolean showReportIssue, OnClickListener clickListner) {
		this.context = context;
		layoutUtils = new LayoutUtils(this.context);
		sectionItemTextStyleId = HSRes.getId(this.context, "attr", "hs_sectionItemTextStyleRef");
		sectionItemDividerStyleId = HSRes.getId(this.context, "attr", "hs_sectionItemDividerStyleRef");
		searchFooterButtonStyleId = HSRes.getId(this.context,"attr", "hs_searchFooterButtonStyleRef");
		this.showReportIssue = showReportIssue;
		this.clickListner = clickListner;
	}

	/**
	 * Large text with ID 52, coloured from the "tc" theme value. The 20 sp size is set after the
	 * text appearance, so it wins.
	 */
	private View getTextView() {
		TextView text = new TextView(context);
		text.setId(52);
		text.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		text.setTextAppearance(context, android.R.attr.textAppearanceLarge);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		try {
			// The theme colour "tc" is stored without its '#'. A missing key or a null map makes
			// this throw, and the text then falls back to #555555.
			String headerColor = "#" + HSConfig.themeData.get("tc");
			text.setTextColor(Color.parseColor(headerColor));
		} catch (Exception e) {
			text.setTextColor(Color.parseColor("#555555"));
		}
		return text;
	}


	public View getResultView() {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);
		
		// Question Textview
		TextView question = new TextView(context, null, sectionItemTextStyleId);
		question.setId(52);
		// RelativeLayout turns these plain params into its own when the view is added, with no
		// rules, so the text sits top left and the divider goes below it by ID 52.
		question.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		row.addView(question);
		
		// Divider
		TextView divider = new TextView(context, null, sectionItemDividerStyleId);
	    divider.setId(37);
	    divider.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dividerParams.addRule(RelativeLayout.BELOW, 52);
		divider.setLayoutParams(dividerParams);
		row.addView(divider);
		
		// Padding set after addView still takes effect at the next layout pass.
		layoutUtils.setPadding(question, 0, vPadd, hPadd, vPadd);
		
		return row;
	}

	
	/**
	 * A bare TextView with no wrapping row; its 18 dp text size gives the empty view one line's
	 * height as a spacer.
	 */
	public View getStubView() {
		TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		return text;
	}

	/**
	 * Vertical, centred footer. With showReportIssue, the button (ID 7, styled by the footer
	 * button attribute, calling clickListner) is added first, so it sits above the
	 * "hs_search_footer" text. Otherwise only the text is shown, with "hs_faqs_search_footer".
	 */
	public View getSearchFooter() {
		LinearLayout searchFooter = new LinearLayout(context);
		searchFooter.setOrientation(LinearLayout.VERTICAL);
		searchFooter.setGravity(Gravity.CENTER);
		
		TextView searchFooterText = new TextView(context);
		
		if (showReportIssue) {
			searchFooterText.setText(HSRes.getString(context, "hs_search_footer"));
			
			// Report Issues Button
			Button reportIssueBtn = new Button(context, null, searchFooterButtonStyleId);
			reportIssueBtn.setId(7);
			reportIssueBtn .setOnClickListener(clickListner);
			searchFooter.addView(reportIssueBtn);
		} else {
			searchFooterText.setText(HSRes.getString(context, "hs_faqs_search_footer"));
		}
		
		// Footer Text
		searchFooterText.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		searchFooterText.setTextColor(Color.parseColor("#9b9b9b"));
		searchFooterText.setTextAppearance(context, android.R.attr.textAppearanceLarge);
		searchFooterText.setGravity(Gravity.CENTER);
		// 16 sp is set after setTextAppearance, so it is the size that holds.
		searchFooterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		searchFooter.addView(searchFooterText);
		
		// 15 dp on each side and 10 dp on top; no padding at the bottom.
		layoutUtils.setPadding(searchFooter, hPadd, 10, hPadd, 0);
		return searchFooter;
	}

	public View getLogoView() {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);
		row.setGravity(Gravity.CENTER);
		
		// Create Image
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		iv.setImageDrawable(HSDraw.getBitmapDrawable(HSImages.imagesMap.get("hsLogo")));
		row.addView(iv);
		
		// This replaces the 15 dp side padding set above, leaving 30 dp on top and 20 dp at the
		// bottom.
		layoutUtils.setPadding(row, 0, 30, 0, 20);
		
		return row;
	}
	
}
