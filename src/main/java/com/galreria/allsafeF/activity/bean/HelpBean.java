/*
 * One help list entry: a title, its content, and whether that content is downloaded.
 */
package com.galreria.allsafeF.activity.bean;

public class HelpBean {
	public String title = "";
	public Object detail;
	public boolean isDownload = false;
}
