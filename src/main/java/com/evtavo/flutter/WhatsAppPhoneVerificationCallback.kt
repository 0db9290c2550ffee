/*
 * Handles the NOTP user-detail result for a phone check. On success it sends the session id, name
 * and phone parts, plus the caller's isFromEditProfile and updatedPhone values unchanged, to the
 * activity's channel as getWhatsappVerificationCallback, then dismisses the dialog shortly after.
 * On failure it shows the error in a toast and dismisses the dialog at once.
 */
package com.evtavo.flutter

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.sydedex.optless.NotpResponse
import com.sydedex.optless.NotpUserDetailCallback

class WhatsAppPhoneVerificationCallback(
    val isFromEditProfile:Boolean,
    val updatedPhone:String,
    private val activity: MainActivity,
    val context: Context,
    private val dialog: Dialog
) : NotpUserDetailCallback {
    override fun onNotpUserDetail(notpResponse: NotpResponse?) {
        try{
            // A null response throws here, so only the Error toast appears and the dialog stays
            // open. A null contactNumber gives phoneNumber "null null", with phone and code null.
            val whatsappVerificationCallback=mapOf("sessionId" to notpResponse!!.sessionId,
                "name" to notpResponse.userName,
                "phoneNumber" to notpResponse.contactNumber?.code +" "+ notpResponse.contactNumber?.number,
                "phone" to notpResponse.contactNumber?.number,
                "code" to notpResponse.contactNumber?.code,
                "isFromEditProfile" to isFromEditProfile,
                "updatedPhone" to updatedPhone)
            Log.e("whatsappVerifySuccess", notpResponse.toString())
            activity.channel.invokeMethod("getWhatsappVerificationCallback",whatsappVerificationCallback)
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                dialog.dismiss()//dismiss dialog after 0.5 seconds
            }, 500)
        }catch (e:Exception){
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onNotpFailure(error: String?) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}
