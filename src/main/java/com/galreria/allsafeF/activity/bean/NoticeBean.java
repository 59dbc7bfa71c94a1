/*
 * Holds one notice; idx, title and datetime carry Gson key names, and NoticeActivity fills detail
 * later from the notice body it reads.
 */
package com.galreria.allsafeF.activity.bean;

import com.google.gson.annotations.SerializedName;

public class NoticeBean {
	@SerializedName("idx")
	public String idx = "";
	@SerializedName("title")
	public String title = "";
	@SerializedName("datetime")
	public String datetime = "";
	public String detail = "";
}
