/*
 * One conversation as Gson reads it: the channel id and name, the last message text and its
 * timestamp string. It also carries an unread flag that exists only on the device.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class FuguConversation {

    /**
     * Boxed Long, so a missing channel_id stays null rather than 0; unboxing it without a check
     * would throw.
     */
    @SerializedName("channel_id")
    private Long channelId;

    @SerializedName("channel_name")
    private String channelName;

    @SerializedName("last_message")
    private String lastMessage;

    // "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    @SerializedName("date_time")
    private String dateTime;

    // Set on the device from the pushed channel ids, not sent by the server
    private transient boolean unread;

    public Long getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getDateTime() {
        return dateTime;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
