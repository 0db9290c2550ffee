/*
 * Wrapper for a channel's message history. data names the channel by id and name and carries its
 * messages in the order of the JSON array.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MessagesResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Being a static nested class, Gson can create it on its own, without an enclosing
     * MessagesResponse instance.
     */
    public static class Data {

        @SerializedName("channel_id")
        private Long channelId;

        @SerializedName("channel_name")
        private String channelName;

        @SerializedName("messages")
        private ArrayList<Message> messages;

        public Long getChannelId() {
            return channelId;
        }

        public String getChannelName() {
            return channelName;
        }

        public ArrayList<Message> getMessages() {
            return messages;
        }
    }
}
