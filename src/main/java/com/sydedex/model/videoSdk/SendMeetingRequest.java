/*
 * Gson-mapped request body that carries a secret key and two string lists, agents and users, under
 * the JSON keys shown; the constructor sets all three, and the class has no getters or setters.
 */
package com.sydedex.model.videoSdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendMeetingRequest {

    @SerializedName("app_secret_key")
    private String appSecretKey;

    @SerializedName("agents")
    private List<String> agents;

    @SerializedName("users")
    private List<String> users;

    public SendMeetingRequest(String appSecretKey, List<String> agents, List<String> users) {
        this.appSecretKey = appSecretKey;
        this.agents = agents;
        this.users = users;
    }
}
