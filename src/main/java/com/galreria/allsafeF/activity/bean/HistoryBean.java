/*
 * A serializable record of address, time, description and coordinates, each held as a string and
 * mapped by Gson to the JSON key of the same name.
 */
package com.galreria.allsafeF.activity.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HistoryBean implements Serializable {
	@SerializedName("addr")
	public String addr;
	@SerializedName("datetime")
	public String datetime;
	@SerializedName("desc")
	public String desc;
	@SerializedName("lat")
	public String lat;
	@SerializedName("lon")
	public String lon;
}
