/*
 * Reply whose data field is a plain string, not an object.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;

public class HelpResponse extends BaseResponse {

    @SerializedName("data")
    public String data;
}
