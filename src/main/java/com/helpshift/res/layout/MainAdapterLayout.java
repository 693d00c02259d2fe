/*
 * Builds new row views on each call: section and issue rows, their headers and footers, a spacer,
 * a logo row and a loading row. The constructor looks up theme attribute IDs and a badge drawable
 * by name through HSRes once. The row builders pass those IDs as the default style of the views
 * they create, so their look comes from the app theme. Parts are tagged with fixed view IDs, which
 * the RelativeLayout rules inside each row refer to: 52 for the main text, 53 for the hint, 54 for
 * a wrapper and 37 for the divider. Main texts come back empty; only the footer hints are filled
 * here.
 */
package com.helpshift.res.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.util.HSRes;

public class MainAdapterLayout {
	Context context;
	LayoutUtils layoutUtils;
	/**
	 * Horizontal and vertical padding in dp, turned into pixels by layoutUtils at each use; 15 dp
	 * at density 2 is 30 px.
	 */
	private int hPadd = 15;
	private int vPadd = 12;

	/**
	 * Theme attribute IDs used as defStyleAttr when a view is created, so the theme supplies each
	 * view's style.
	 */
	private int sectionHeaderBgStyleId;
	private int sectionHeaderTextStyleId;
	private int sectionHeaderDividerStyleId;
	private int sectionItemTextStyleId;
	private int sectionItemDividerStyleId;
	private int sectionFooterTextStyleId;
	private int notificationBadgeId;
	
	public MainAdapterLayout(Context context) {
		this.context = context;
		layoutUtils = new LayoutUtils(this.context);
		sectionHeaderBgStyleId = HSRes.getId(this.context, "attr","hs_sectionHeaderBgStyleRef");
		sectionHeaderTextStyleId = HSRes.getId(this.context, "attr", "hs_sectionHeaderTextStyleRef");
		sectionHeaderDividerStyleId = HSRes.getId(this.context, "attr", "hs_sectionHeaderDividerStyleRef");
		sectionItemTextStyleId = HSRes.getId(this.context, "attr", "hs_sectionItemTextStyleRef");
		sectionItemDividerStyleId = HSRes.getId(this.context, "attr", "hs_sectionItemDividerStyleRef");
		sectionFooterTextStyleId = HSRes.getId(this.context, "attr", "hs_sectionFooterTextStyleRef");
		// A drawable resource ID, not an attribute; getIssueView makes it a nine-patch background
		// for the hint badge.
		notificationBadgeId = HSRes.getId(this.context, "drawable", "hs_notification_badge");
	}

	/**
	 * Large text view with ID 52, used by getIssuesLoadingView. setTextSize runs after
	 * setTextAppearance, so 20 sp replaces the appearance's size; the caller replaces the layout
	 * params.
	 */
	private View getTextView() {
		TextView text = new TextView(context);
		text.setId(52);
		text.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		text.setTextAppearance(context, android.R.style.TextAppearance_Large);
		text.setGravity( Gravity.CENTER_VERTICAL);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		return text;
	}

	/**
	 * Issue row: a wrapper (54) holds single-line text (52) on the left and a badge hint (53) on
	 * the right, with a divider (37) under the wrapper. position must not be null, since it is
	 * compared with equals.
	 */
	public View getIssueView(String position) {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);
		
		// Add Layout
		RelativeLayout wrapper = new RelativeLayout(context);
		wrapper .setId(54);
		RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		wrapperParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		row.addView(wrapper, wrapperParams);
		
		// Add Text
		TextView text = new TextView(context, null, sectionItemTextStyleId);
		text.setId(52);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Text stops left of the hint, and with single-line END ellipsizing a long title is cut
		// with an ellipsis rather than running under the badge.
		textParams.addRule(RelativeLayout.LEFT_OF, 53);
		text.setLayoutParams(textParams);
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setSingleLine();
		text.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		wrapper.addView(text);
		
		// Add Hint
		TextView hint = new TextView(context);
		hint.setId(53);
		hint.setTypeface(null, Typeface.BOLD);
		hint.setGravity(Gravity.CENTER);
		hint.setTextColor(Color.parseColor("#ffffff"));
		hint.setBackgroundDrawable(HSDraw.getNinePatchDrawable(context, notificationBadgeId));
		RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hintParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The hint lines up with the text's baseline and is centred vertically in the wrapper.
		hintParams.addRule(RelativeLayout.ALIGN_BASELINE, 52);
		hintParams.addRule(RelativeLayout.CENTER_VERTICAL);
		hint.setLayoutParams(hintParams);
		wrapper.addView(hint);

		// View Stub
		TextView stub = new TextView(context, null, sectionItemDividerStyleId);
		stub.setId(37);
		// An empty TextView's height follows its text size, so 1 dp text keeps it a thin line,
		// drawn by the divider style.
		stub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
		RelativeLayout.LayoutParams stubParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Placing it below ID 54 puts the divider under the whole wrapper, not just the text.
		stubParams.addRule(RelativeLayout.BELOW, 54);
		stub.setLayoutParams(stubParams);
		row.addView(stub);
		
		// Set Padding for Wrapper
		if (position.equals("last")) {
			layoutUtils.setPadding(wrapper, 0, 0, hPadd, 2);
		} else {
			layoutUtils.setPadding(wrapper, 0, 0, hPadd, 0);
		}
		
		// 12 dp above and below the text sets the row's height; 15 dp on the right keeps the text
		// clear of the badge.
		layoutUtils.setPadding(text, 0, vPadd, hPadd, vPadd);
		
		return row;
	}

	/**
	 * Same shape as getIssueView, without wrapper or hint: text (52) at the top and divider (37)
	 * below it. For "last" the text itself takes the extra 2 dp, so its bottom padding becomes 14
	 * dp.
	 */
	public View getSectionView(String position) {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);

		// Add Text
		TextView text = new TextView(context, null, sectionItemTextStyleId);
		text.setId(52);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		text.setLayoutParams(textParams);
		row.addView(text);
		
		// View Stub
		TextView stub = new TextView(context, null, sectionItemDividerStyleId);
		stub.setId(37);
		stub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
		RelativeLayout.LayoutParams stubParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		stubParams.addRule(RelativeLayout.BELOW, 52);
		stub.setLayoutParams(stubParams);
		row.addView(stub);
		
		// Set Padding for Text
		if (position.equals("last")) {
			layoutUtils.setPadding(text, 0, vPadd, hPadd, vPadd+2);
		} else {
			layoutUtils.setPadding(text, 0, vPadd, hPadd, vPadd);
		}
		
		return row;
	}

	/**
	 * Header row whose background, text and 2 dp divider all come from the section header theme
	 * attributes. The text gets RelativeLayout's default layout params, since none are set, and
	 * the divider sits below ID 52.
	 */
	public View getFAQHeaderView() {
		RelativeLayout row = new RelativeLayout(context, null, sectionHeaderBgStyleId);
		
		// Add Text
		TextView text = new TextView(context, null, sectionHeaderTextStyleId);
		text.setId(52);
		row.addView(text);
		
		// View Stub
		TextView stub = new TextView(context, null, sectionHeaderDividerStyleId);
		stub.setId(37);
		stub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2);
		RelativeLayout.LayoutParams stubParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		stubParams.addRule(RelativeLayout.BELOW, 52);
		stub.setLayoutParams(stubParams);
		row.addView(stub);
		
		return row;
	}

	/**
	 * Builds the same view tree as getFAQHeaderView; the two can be changed separately.
	 */
	public View getIssuesHeaderView() {
		RelativeLayout row = new RelativeLayout(context, null, sectionHeaderBgStyleId);

		// Add Text
		TextView text = new TextView(context, null, sectionHeaderTextStyleId);
		text.setId(52);
		row.addView(text);
		
		// View Stub
		TextView stub = new TextView(context, null, sectionHeaderDividerStyleId);
		stub.setId(37);
		stub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2);
		RelativeLayout.LayoutParams stubParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		stubParams.addRule(RelativeLayout.BELOW, 52);
		stub.setLayoutParams(stubParams);
		row.addView(stub);		
		
		return row;
	}

	/**
	 * Footer row: a horizontal LinearLayout (54) holding empty text (52) on the left and the
	 * section hint string (53) right-aligned on the right.
	 */
	public View getFAQFooterView() {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);
		
		// Add Layout
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setId(54);
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		row.addView(wrapper);
		
		// Add Text
		TextView text = new TextView(context, null, sectionFooterTextStyleId);
		text.setId(52);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// With width 0, the weight alone shares out the width; both weights are 0.5, so each child
		// gets half whatever its content.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 0.5f);
		text.setLayoutParams(textParams);
		wrapper.addView(text);
		
		// Add Hint
		TextView hint = new TextView(context, null, sectionItemTextStyleId);
		hint.setId(53);
		hint.setText(HSRes.getString(context, "hs_section_hint"));
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 0.5f);
		hint.setLayoutParams(hintParams);
		hint.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		wrapper.addView(hint);
		
		layoutUtils.setPadding(text, 0, vPadd, hPadd, vPadd);
		// The hint also gets 15 dp on the left, keeping a gap from the text half.
		layoutUtils.setPadding(hint, hPadd, vPadd, hPadd, vPadd); 
		
		return row;
	}

	/**
	 * Same as getFAQFooterView, except the hint shows the issue hint string.
	 */
	public View getIssuesFooterView() {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);

		// Add Layout
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setId(54);
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		row.addView(wrapper);

		// Add Text
		TextView text = new TextView(context, null, sectionFooterTextStyleId);
		text.setId(52);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 0.5f);
		text.setLayoutParams(textParams);
		wrapper.addView(text);

		// Add Hint
		TextView hint = new TextView(context, null, sectionItemTextStyleId);
		hint.setId(53);
		hint.setText(HSRes.getString(context, "hs_issue_hint"));
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 0.5f);
		hint.setLayoutParams(hintParams);
		hint.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		wrapper.addView(hint);

		layoutUtils.setPadding(text, 0, vPadd, hPadd, vPadd);
		layoutUtils.setPadding(hint, hPadd, vPadd, hPadd, vPadd); 

		return row;
	}

	/**
	 * Spacer row: an empty, unstyled TextView whose 18 dp text size gives it the height of one
	 * line.
	 */
	public View getStubView() {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);

        // Stub View
        TextView stub = new TextView(context);
        stub.setId(37);
    	stub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		RelativeLayout.LayoutParams stubParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		stub.setLayoutParams(stubParams);
        row.addView(stub);
		
		return row;
	}

	/**
	 * Centres the logo bitmap stored in HSImages.imagesMap under "hsLogo".
	 */
	public View getLogoView() {
		RelativeLayout row = new RelativeLayout(context);
		row.setGravity(Gravity.CENTER);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);

		// Create Image
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		iv.setImageDrawable(HSDraw.getBitmapDrawable(HSImages.imagesMap.get("hsLogo")));
		row.addView(iv);
		
		// This replaces the 15 dp side padding set above, so the row ends with 30 dp on top, 20 dp
		// at the bottom and none at the sides.
		layoutUtils.setPadding(row, 0, 30, 0, 20);
		
		return row;
	}

	/**
	 * Loading row: grey large text (52) from getTextView, returned empty, above a 2 dp light grey
	 * bar (37).
	 */
	public View getIssuesLoadingView() {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);

		// Loading Text
		TextView text = (TextView) getTextView();
		text.setTextColor(Color.parseColor("#999999"));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(textParams);
		// vPadd/2 is integer division: 12 / 2 gives 6 dp under the text.
		layoutUtils.setPadding(text, 0, vPadd, hPadd, vPadd/2);
		row.addView(text);

		// View Stub
		TextView stub = new TextView(context);
		stub.setId(37);
		stub.setBackgroundColor(Color.parseColor("#e0e0e0"));
    	stub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2);
		RelativeLayout.LayoutParams stubParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// ID 52 is the text made by getTextView, which sets that ID.
		stubParams.addRule(RelativeLayout.BELOW, 52);
		stub.setLayoutParams(stubParams);
		row.addView(stub);

		return row;
	}

}
