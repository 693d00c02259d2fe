/*
 * Builds two kinds of row: a themed question text with a thin divider under it, and a centred logo
 * row. The constructor looks up the two theme attribute IDs once, and getQuestionView passes them
 * as the default styles of its views. The divider is placed below the text by the text's view ID
 * 52.
 */
package com.helpshift.res.layout;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.res.drawable.HSDraw;
import com.helpshift.res.drawable.HSImages;
import com.helpshift.util.HSRes;

public class QuestionsAdapterLayout {
	Context context;
	LayoutUtils layoutUtils;
	private int hPadd = 15;
	private int vPadd = 12;
	private int sectionItemTextStyleId;
	private int sectionItemDividerStyleId;
	
	public QuestionsAdapterLayout(Context context) {
		this.context = context;
		layoutUtils = new LayoutUtils(this.context);
		sectionItemTextStyleId = HSRes.getId(this.context, "attr", "hs_sectionItemTextStyleRef");
		sectionItemDividerStyleId = HSRes.getId(this.context, "attr", "hs_sectionItemDividerStyleRef");
	}

	public View getQuestionView() {
		RelativeLayout row = new RelativeLayout(context);
		layoutUtils.setPadding(row, hPadd, 0, hPadd, 0);

		// Question Textview
		TextView question = new TextView(context, null, sectionItemTextStyleId);
		question.setId(52);
		// 12 dp above and below and 15 dp on the right, on top of the row's own 15 dp side
		// padding.
		layoutUtils.setPadding(question, 0, vPadd, hPadd, vPadd);
		row.addView(question);

		// Divider
		TextView divider = new TextView(context, null, sectionItemDividerStyleId);
		divider.setId(37);
		// 1 dp text size keeps the empty divider view thin.
		divider.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dividerParams.addRule(RelativeLayout.BELOW, 52);
		divider.setLayoutParams(dividerParams);
		row.addView(divider);

		return row;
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
		
		// This replaces the side padding set above, leaving only 30 dp on top and 20 dp at the
		// bottom.
		layoutUtils.setPadding(row, 0, 30, 0, 20);
		
		return row;
	}
	
}
