/*
 * One announcement as Gson reads it from JSON, with created_at kept as the raw string the server
 * sent.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class Announcement {

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("created_at")
    private String createdAt;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
