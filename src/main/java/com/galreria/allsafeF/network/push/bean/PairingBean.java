/*
 * Gson model of a pairing push: the base msgType and message, plus a data object holding one
 * user's name and phone.
 */
package com.galreria.allsafeF.network.push.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PairingBean extends PushBean {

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
    }
}
