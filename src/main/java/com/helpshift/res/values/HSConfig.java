package com.helpshift.res.values;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's config as the screens read it: themeData holds "hl" (show the logo, "true" or
 * "false"), "sp" (the search and issue text hint), "hc" (header colour) and "tc" (text colour),
 * colours without their '#'; configData holds "pfe" (ask for a profile before filing an issue).
 * Every key has a value before any config arrives.
 */
public class HSConfig {
	public static HashMap<String, String> themeData = new HashMap<String, String>();
	public static HashMap<String, Object> configData = new HashMap<String, Object>();

	static {
		themeData.put("hl", "false");
		themeData.put("sp", "Describe your problem");
		themeData.put("hc", "58759d");
		themeData.put("tc", "555555");
		configData.put("pfe", false);
	}

	public static void updateConfig(JSONObject config) throws JSONException {
		for (String key : new String[] { "hl", "sp", "hc", "tc" }) {
			if (config.has(key)) {
				themeData.put(key, config.getString(key));
			}
		}
		if (config.has("pfe")) {
			configData.put("pfe", config.getBoolean("pfe"));
		}
	}
}
