/*
 * One chat message as Gson reads or writes it, with the sender's id and name and a date-time
 * string. Gson can use the no-argument constructor to create instances. The four-argument
 * constructor builds a message on the device.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("message")
    private String message;

    @SerializedName("user_id")
    private Long userId;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("date_time")
    private String dateTime;

    public Message() {
    }

    public Message(String message, Long userId, String fullName, String dateTime) {
        this.message = message;
        this.userId = userId;
        this.fullName = fullName;
        this.dateTime = dateTime;
    }

    public String getMessage() {
        return message;
    }

    public Long getUserId() {
        return userId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDateTime() {
        return dateTime;
    }
}
