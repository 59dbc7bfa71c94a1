/*
 * Gson model of an SOS push: the base fields plus data holding the sender's name and phone and a
 * location with an address and coordinates.
 */
package com.galreria.allsafeF.network.push.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SOSBean extends PushBean {

    @SerializedName("data")
    public RealObject data;

    public class RealObject implements Serializable {

        @SerializedName("user")
        public User user;

        public class User implements Serializable {

            @SerializedName("name")
            public String name;

            @SerializedName("phone")
            public String phone;
        }

        /**
         * Gson leaves location null when the payload has none. lat and lon are kept as strings,
         * filled from JSON strings or numbers.
         */
        @SerializedName("location")
        public Location location;

        public class Location implements Serializable {

            @SerializedName("addr")
            public String addr;
            @SerializedName("lat")
            public String lat;
            @SerializedName("lon")
            public String lon;
        }
    }
}
