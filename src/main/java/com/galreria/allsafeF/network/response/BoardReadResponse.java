/*
 * Reply with a single board entry under data: title, datetime and content, all kept as plain
 * strings.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;

public class BoardReadResponse extends BaseResponse {

    @SerializedName("data")
    public RealClass data;

    public class RealClass {

        @SerializedName("title")
        public String title;

        @SerializedName("datetime")
        public String datetime;

        @SerializedName("content")
        public String content;
    }
}
