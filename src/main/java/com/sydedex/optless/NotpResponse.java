/*
 * Gson-mapped, serializable result of the login flow, with nested contact details. Each field
 * starts with an empty default, and every getter falls back to an empty string or a new
 * ContactNumber when the field is null. This lets NotpImpl test waId and message with
 * TextUtils.isEmpty without separate null checks.
 */
package com.sydedex.optless;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Result returned by the NOTP login flow.
 */
public class NotpResponse implements Serializable {

    @Expose
    @SerializedName("status")
    private String status = "";

    @Expose
    @SerializedName("message")
    private String message = "";

    @Expose
    @SerializedName("waId")
    private String waId = "";

    @Expose
    @SerializedName("userNumber")
    private String userNumber = "";

    /**
     * JSON key contact_number maps to a nested object with code and number rather than a flat
     * string.
     */
    @Expose
    @SerializedName("contact_number")
    private ContactNumber phoneNumber = new ContactNumber();

    /**
     * JSON key name fills userName.
     */
    @Expose
    @SerializedName("name")
    private String userName = "";

    @Expose
    @SerializedName("session_id")
    private String sessionId = "";


    /**
     * The no-arg constructor keeps the empty defaults; an explicit JSON null from Gson can still
     * replace them, which the getters guard against.
     */
    public NotpResponse() {
    }


    public String getStatus() {
        return this.status != null ? status : "";
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return this.message != null ? message : "";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getWaId() {
        return this.waId != null ? waId : "";
    }

    public void setWaId(String waId) {
        this.waId = waId;
    }


    public String getUserNumber() {
        return this.userNumber != null ? userNumber : "";
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return this.userName != null ? userName : "";
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSessionId() {
        return sessionId != null ? sessionId : "";
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public ContactNumber getContactNumber() {
        // When the field is null, each call returns a fresh empty object that is not stored, so
        // changes to it are lost.
        return phoneNumber != null ? phoneNumber : new ContactNumber();
    }

    public void setContactNumber(ContactNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        // Reads through the null-safe getters, so absent fields print as empty; userNumber is left
        // out of the text.
        return "NotpUserDetail{" +
                "status='" + getStatus() + '\'' +
                ", message='" + getMessage() + '\'' +
                ", waId='" + getWaId() + '\'' +
                ", sessionId='" + getSessionId() + '\'' +
                ", phoneNumber='" + getContactNumber().toString() + '\'' +
                ", name='" + getUserName() + '\'' +
                '}';
    }

    /**
     * Keeps the dialing code and the number in separate fields, each defaulting to empty.
     */
    public static class ContactNumber implements Serializable {

        @Expose
        @SerializedName("code")
        private String code = "";

        @Expose
        @SerializedName("number")
        private String number = "";


        public ContactNumber() {

        }

        public String getCode() {
            return this.code != null ? code : "";
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getNumber() {
            return this.number != null ? number : "";
        }

        public void setNumber(String number) {
            this.number = number;
        }

        @Override
        public String toString() {
            // Reads the raw fields with no separator, so code "91" and number "12345" give
            // "9112345", and a null field prints as "null".
            return code + number;
        }

    }

}
