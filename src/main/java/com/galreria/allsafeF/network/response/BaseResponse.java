/*
 * Fields every reply has. The defaults remain on instances built without parsing, as after a
 * non-200 reply.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse implements Serializable {

	@SerializedName("code")
	public String code = "false";

	@SerializedName("mesg")
	public String mesg = "";
}
