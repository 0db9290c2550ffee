/*
 * Wrapper whose data array Gson fills with FuguConversation entries; null when the key is absent.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConversationListResponse {

    @SerializedName("data")
    private ArrayList<FuguConversation> data;

    public ArrayList<FuguConversation> getData() {
        return data;
    }
}
