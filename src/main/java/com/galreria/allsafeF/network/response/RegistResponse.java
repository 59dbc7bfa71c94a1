/*
 * Reply whose data object holds a single key string. Gson leaves the key null when the server
 * omits it.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;

public class RegistResponse extends BaseResponse {

    @SerializedName("data")
    public RealClass data;

    public class RealClass {

        @SerializedName("key")
        public String key;
    }
}
