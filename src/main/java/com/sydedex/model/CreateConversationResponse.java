package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class CreateConversationResponse {

    // The created or found channel: channel_id and channel_name
    @SerializedName("data")
    private FuguConversation data;

    public FuguConversation getData() {
        return data;
    }
}
