package com.helpshift.res.drawable;

import java.util.HashMap;

/**
 * The library's own images, by name: each value is the class-path location of a PNG that HSDraw
 * loads. The images are plain placeholders.
 */
public class HSImages {
	public static HashMap<String, String> imagesMap = new HashMap<String, String>();
	public static HashMap<String, String> ninePatchImages = new HashMap<String, String>();

	static {
		imagesMap.put("hsLogo", "/com/helpshift/res/drawable/hs_logo.png");
		imagesMap.put("newHSLogo", "/com/helpshift/res/drawable/new_hs_logo.png");
		imagesMap.put("loadingIcon", "/com/helpshift/res/drawable/loading_icon.png");
		ninePatchImages.put("redBadge", "/com/helpshift/res/drawable/red_badge.png");
	}
}
