/*
 * Answer to starting a NOTP session: data gives the session's id and its link. Either field is
 * null when the JSON omits it.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class OTPBaseResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("session_id")
        private String sessionId;

        // The NOTP session link
        @SerializedName("url")
        private String url;

        public String getSessionId() {
            return sessionId;
        }

        public String getUrl() {
            return url;
        }
    }
}
