package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

/**
 * Start of the session opened from a push (0 once reported) and the push message as JSON text.
 */
public class AdvanceSpecInfoModel {

    @SerializedName("start_time_milis")
    private long startTimeMillis;

    @SerializedName("message")
    private String message;

    public AdvanceSpecInfoModel(long startTimeMillis, String message) {
        this.startTimeMillis = startTimeMillis;
        this.message = message;
    }

    public long getStart_time_milis() {
        return startTimeMillis;
    }

    public String getMessage() {
        return message;
    }
}
