/*
 * Gson model of the fields every push payload has: an integer msgType and a message text.
 */
package com.galreria.allsafeF.network.push.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushBean implements Serializable {

    @SerializedName("msgType")
    public int msgType;

    @SerializedName("message")
    public String message;
}
