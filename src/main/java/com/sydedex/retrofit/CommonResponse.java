/*
 * Gson fills both fields from the reply, but nothing reads them.
 */
package com.sydedex.retrofit;

import com.google.gson.annotations.SerializedName;

/**
 * Reply whose data nobody reads.
 */
public class CommonResponse {

    @SerializedName("statusCode")
    private int statusCode;

    @SerializedName("message")
    private String message;
}
