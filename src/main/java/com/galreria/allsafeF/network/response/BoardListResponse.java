/*
 * Reply carrying a list of NoticeBean entries under data. The list is null when the field is
 * absent.
 */
package com.galreria.allsafeF.network.response;

import com.google.gson.annotations.SerializedName;
import com.galreria.allsafeF.activity.bean.NoticeBean;

import java.util.ArrayList;

public class BoardListResponse extends BaseResponse {

    @SerializedName("data")
    public ArrayList<NoticeBean> data;
}
