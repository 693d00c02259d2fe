/*
 * Holds an issue's title and notification count as one mutable value.
 */
package com.helpshift.viewstructs;

public class HSIssueData {
	public String title;
	public int notifCount;
	
	public HSIssueData(String title, int notifCount) {
		super();
		this.title = title;
		this.notifCount = notifCount;
	}
}
