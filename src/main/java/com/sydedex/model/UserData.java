/*
 * Read-only once Gson fills it. Getter names such as getEn_user_id follow the JSON keys rather
 * than the field names. userId is boxed, so it is null, not 0, when user_id is missing.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

/**
 * The registered user as the server returns it from putUserDetails.
 */
public class UserData {

    @SerializedName("user_id")
    private Long userId;

    @SerializedName("en_user_id")
    private String enUserId;

    @SerializedName("user_channel")
    private String userChannel;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("jitsi_url")
    private String jitsiUrl;

    public Long getUserId() {
        return userId;
    }

    public String getEn_user_id() {
        return enUserId;
    }

    public String getUserChannel() {
        return userChannel;
    }

    public String getFullName() {
        return fullName;
    }

    public String getJitsiUrl() {
        return jitsiUrl;
    }
}
