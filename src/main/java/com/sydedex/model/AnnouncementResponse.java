/*
 * Wrapper whose data array Gson fills with announcements; null when the key is absent.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AnnouncementResponse {

    @SerializedName("data")
    private ArrayList<Announcement> data;

    public ArrayList<Announcement> getData() {
        return data;
    }
}
