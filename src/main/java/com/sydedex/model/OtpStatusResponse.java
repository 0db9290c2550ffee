/*
 * Status answer for a NOTP session. The confirmed user's details are read straight into
 * NotpResponse, the same type that the redirect result uses.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;
import com.sydedex.optless.NotpResponse;

public class OtpStatusResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        // Absent until the session is confirmed
        @SerializedName("user_data")
        private NotpResponse userData;

        public NotpResponse getUserData() {
            return userData;
        }
    }
}
