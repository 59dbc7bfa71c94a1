/*
 * Reply with the same data shape as MemberInfoResponse: both names, both phone numbers and a
 * paired flag.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;

public class PairingResponse extends BaseResponse {

    @SerializedName("data")
    public RealClass data;

    public class RealClass {

        @SerializedName("username")
        public String username;

        @SerializedName("userphone")
        public String userphone;

        @SerializedName("couplename")
        public String couplename;

        @SerializedName("couplephone")
        public String couplephone;

        /**
         * A primitive boolean, so a reply without this field reads as false.
         */
        @SerializedName("paired")
        public boolean paired;
    }
}
