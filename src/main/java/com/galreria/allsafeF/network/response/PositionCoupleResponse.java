/*
 * Reply giving the partner's position under data: coordinates, description, address and an sos
 * field.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;

public class PositionCoupleResponse extends BaseResponse {

    @SerializedName("data")
    public RealClass data;

    public class RealClass {

        /**
         * Every field here, sos included, is a string. Gson leaves absent fields null.
         */
        @SerializedName("sos")
        public String sos;

        @SerializedName("lon")
        public String lon;

        @SerializedName("lat")
        public String lat;

        @SerializedName("desc")
        public String desc;

        @SerializedName("addr")
        public String addr;

    }
}
