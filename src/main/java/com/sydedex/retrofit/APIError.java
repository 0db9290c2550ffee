/*
 * Carries the outcome of a failed call as ResponseResolver builds it: the HTTP status, or 0 when
 * no answer came back, and the message to show or log.
 */
package com.sydedex.retrofit;

public class APIError {

    // HTTP status, or 0 when the server was not reached
    private final int statusCode;
    private final String message;

    public APIError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "APIError{statusCode=" + statusCode + ", message='" + message + "'}";
    }
}
