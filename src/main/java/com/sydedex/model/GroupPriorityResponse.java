package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of createTicket: the group and priority lists when they are fetched, the ticket uid when
 * one is created.
 */
public class GroupPriorityResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("groups")
        private ArrayList<String> groups;

        @SerializedName("priorities")
        private ArrayList<String> priorities;

        @SerializedName("uid")
        private Long uid;

        public ArrayList<String> getGroups() {
            return groups;
        }

        public ArrayList<String> getPriorities() {
            return priorities;
        }

        public Long getUid() {
            return uid;
        }
    }
}
