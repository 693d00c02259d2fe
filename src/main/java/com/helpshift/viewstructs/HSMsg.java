package com.helpshift.viewstructs;

/**
 * One row of the conversation. type names the row that MessagesAdapter builds for it (see there);
 * screenshot is the path of a local image file; clickable tells whether the row's buttons act.
 */
public class HSMsg {
	public String id;
	public String type;
	public String body;
	public String date;
	public String screenshot;
	public boolean clickable;

	public HSMsg(String id, String type, String body, String date, String screenshot, boolean clickable) {
		this.id = id;
		this.type = type;
		this.body = body;
		this.date = date;
		this.screenshot = screenshot;
		this.clickable = clickable;
	}
}
