package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

/**
 * Start of the session opened from a push (0 once reported) and the push message as JSON text.
 */
public class AdvanceSpecInfoModel {

    @SerializedName("start_time_milis")
    private long startTimeMilis;

    @SerializedName("message")
    private String message;

    public AdvanceSpecInfoModel(long startTimeMilis, String message) {
        this.startTimeMilis = startTimeMilis;
        this.message = message;
    }

    public long getStart_time_milis() {
        return startTimeMilis;
    }

    public String getMessage() {
        return message;
    }
}
