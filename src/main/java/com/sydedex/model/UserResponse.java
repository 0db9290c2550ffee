/*
 * Wrapper whose data key Gson reads into a UserData.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class UserResponse {

    @SerializedName("data")
    private UserData data;

    public UserData getData() {
        return data;
    }
}
