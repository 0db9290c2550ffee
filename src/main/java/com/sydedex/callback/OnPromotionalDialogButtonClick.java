package com.sydedex.callback;

import org.json.JSONObject;

/**
 * Told which promotional dialog button was tapped, with that button's JSON.
 */
public interface OnPromotionalDialogButtonClick {
    void OnButtonClick(JSONObject buttonData);
}
