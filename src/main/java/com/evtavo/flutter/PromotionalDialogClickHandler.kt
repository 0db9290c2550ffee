/*
 * Receives promotional dialog button clicks and does nothing with the button data.
 */
package com.evtavo.flutter

import com.sydedex.callback.OnPromotionalDialogButtonClick

import org.json.JSONObject

class PromotionalDialogClickHandler : OnPromotionalDialogButtonClick {
    override fun OnButtonClick(buttonData: JSONObject) {}
}
