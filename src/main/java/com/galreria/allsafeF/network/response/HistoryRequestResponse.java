/*
 * Reply carrying a list of HistoryBean records under data. It has the same shape as
 * HistorySOSResponse.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;
import com.galreria.allsafeF.activity.bean.HistoryBean;

import java.util.ArrayList;

public class HistoryRequestResponse extends BaseResponse {

    @SerializedName("data")
    public ArrayList<HistoryBean> data;
}
