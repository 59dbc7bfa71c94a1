/*
 * Reply listing the current version and a url for each of two platforms, android and ios, under
 * data.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;

public class VersionResponse extends BaseResponse {

    @SerializedName("data")
    public RealClass data;

    public class RealClass {

        /**
         * Both platforms share the nested VersionBean shape. Either one is null when the reply
         * omits it.
         */
        @SerializedName("android")
        public VersionBean android;

        @SerializedName("ios")
        public VersionBean ios;

        public class VersionBean {

            @SerializedName("version")
            public String version = "";

            @SerializedName("url")
            public String url = "";
        }
    }
}
