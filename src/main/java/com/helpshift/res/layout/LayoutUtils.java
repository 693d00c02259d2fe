/*
 * Builds shared pieces of the help screens in code: pixel sizes from dp, plain text from HTML that
 * keeps its line breaks, and a header and a footer added to a caller's RelativeLayout. The display
 * density is read once in the constructor, and every dp value in the header and footer goes
 * through setPadding and so through calcPixels. The footer text is placed against the report
 * button by view ID 7, so the two must keep that same ID. Each call creates new views, so calling
 * addHeader or addFooter twice adds the piece twice.
 */
package com.helpshift.res.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.res.values.HSConfig;
import com.helpshift.util.HSRes;

public class LayoutUtils {

	/**
	 * Display density of the context given to the constructor, read once; on a 240 dpi screen it
	 * is 1.5.
	 */
	private float scale;
	Context context;

	public LayoutUtils(Context context) {
		this.context= context;
		scale = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Html.fromHtml treats a newline as plain whitespace, so each one is first turned into <br/>,
	 * which fromHtml renders back as a line break. Tags and entities are resolved and plain text
	 * comes back, e.g. "a &amp; b\nc" gives "a & b" and "c" on two lines. A null text throws on
	 * replace.
	 */
	public String getText(String text) {
		return Html.fromHtml(text.replace("\n", "<br/>")).toString();
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 15 dp at
	 * density 1.5 gives 22.5 + 0.5 = 23, and at 0.75 gives 11.25 + 0.5 = 11.75, cut to 11.
	 */
	public int calcPixels(int dips) {
		return (int)(dips * scale + 0.5f);
	}

	/**
	 * Each side is given in dp and converted on its own, so each side is rounded separately.
	 */
	public void setPadding(View view, int left, int top, int right, int bottom) {
		view.setPadding(calcPixels(left), calcPixels(top), calcPixels(right), calcPixels(bottom));
	}

	public void addHeader(String headerTitle, RelativeLayout parentLayout) {
		// Add Activty Header
		RelativeLayout activityHeader = new RelativeLayout(context);
		activityHeader.setId(1);
		RelativeLayout.LayoutParams activityHeaderParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		activityHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		activityHeader.setLayoutParams(activityHeaderParams);
		parentLayout.addView(activityHeader);

		// Add Activty Header Text
		TextView activityHeaderText = new TextView(context);
		activityHeaderText.setId(33);
		// Size is in sp, so it also follows the user's font scale, unlike the dp padding.
		activityHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		activityHeaderText.setText(headerTitle);
		activityHeaderText.setTextColor(Color.parseColor("#FFFFFF"));
		try {
			// The theme colour "hc" is stored without its '#'. If the key is missing, the value is
			// "#null" and parseColor throws. A null map also throws. Every one of these cases falls
			// back to #58759d.
			String headerColor = "#" + HSConfig.themeData.get("hc");
			activityHeaderText.setBackgroundColor(Color.parseColor(headerColor));
		} catch (Exception e) {
			activityHeaderText.setBackgroundColor(Color.parseColor("#58759d"));
		}
		activityHeaderText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		// The coloured background fills this 10 dp above and below the title, which sets the
		// header's height.
		setPadding(activityHeaderText, 0, 10, 0, 10);
		RelativeLayout.LayoutParams activityHeaderTextParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		activityHeaderTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		activityHeaderText.setLayoutParams(activityHeaderTextParams);
		activityHeader.addView(activityHeaderText);
	}

	public void addFooter(RelativeLayout parentLayout) {
		// Create Footer Layout
		RelativeLayout footer = new RelativeLayout(context);
		// Footer is pinned to the bottom of parentLayout, and its children are centred.
		footer.setId(6);
		footer.setGravity(Gravity.CENTER);
		footer.setBackgroundColor(Color.parseColor("#f1f1f1"));
		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footer.setLayoutParams(footerParams);
		parentLayout.addView(footer);

		// Footer Text
		TextView footerText = new TextView(context);
		footerText.setText(HSRes.getString(context, "hs_search_footer"));
		footerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		footerText.setTextColor(Color.parseColor("#999999"));
		setPadding(footerText, 15, 0, 0, 0);
		RelativeLayout.LayoutParams footerTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		footerTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Text sits left of, and bottom-aligned with, the sibling whose ID is 7, the report
		// button. RelativeLayout resolves these rules by sibling ID, so they hold even though the
		// button is added later.
		footerTextParams.addRule(RelativeLayout.LEFT_OF, 7);
		footerTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, 7);
		footerText.setLayoutParams(footerTextParams);
		// This replaces the padding set just above, so the text ends with 15 dp on the left and 8
		// dp at the bottom.
		setPadding(footerText, 15, 0, 0, 8);
		footer.addView(footerText);

		// Report Issues Button
		Button reportIssueBtn = new Button(context);
		reportIssueBtn.setId(7);
		reportIssueBtn.setText(HSRes.getString(context, "hs_report_issue_btn"));
		reportIssueBtn.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams reportIssueBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		reportIssueBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		reportIssueBtn.setLayoutParams(reportIssueBtnParams);

		// Set Footer Properties
		setPadding(footer, 15, 0, 15, 10);
		// Footer padding of 15 dp on each side and 10 dp at the bottom is set before the button is
		// added; ALIGN_PARENT_RIGHT puts the button at the right edge.
		footer.addView(reportIssueBtn);
	}

}
