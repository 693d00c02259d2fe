package com.helpshift;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the screens' action events ("o" opened, "b" browsed a section, "f" opened a FAQ, "s"
 * searched, "h" helpful, "u" unhelpful, "i" filed an issue) until HSApiData.reportActionEvents
 * sends them.
 */
public class HSFunnel {
	private static JSONArray events = new JSONArray();

	public static synchronized void pushEvent(String type) {
		JSONObject event = new JSONObject();
		try {
			event.put("t", type);
			event.put("ts", System.currentTimeMillis());
		} catch (JSONException e) {
			android.util.Log.d("HelpShiftDebug", "pushEvent", e);
		}
		events.put(event);
	}

	/**
	 * Hands back the events kept so far and starts a new list.
	 */
	static synchronized JSONArray takeEvents() {
		JSONArray taken = events;
		events = new JSONArray();
		return taken;
	}
}
