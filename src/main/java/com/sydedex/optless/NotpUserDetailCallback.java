package com.sydedex.optless;

/**
 * Receives the outcome of a WhatsApp (NOTP) login.
 */
public interface NotpUserDetailCallback {
    void onNotpUserDetail(NotpResponse notpResponse);

    void onNotpFailure(String message);
}
