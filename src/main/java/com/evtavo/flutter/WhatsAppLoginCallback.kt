/*
 * Receives the result of a NOTP user-detail lookup for login. On success it packs the session id,
 * name and phone parts into a map, logs the response, passes the map to the activity's channel as
 * getWhatsappCallback and dismisses the dialog after a delay. On failure it shows the error text
 * and dismisses the dialog at once.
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

class WhatsAppLoginCallback( val context: Context,
                             private val activity: MainActivity,
                             private val dialog: Dialog
) : NotpUserDetailCallback {
    override fun onNotpUserDetail(notpResponse: NotpResponse?) {
        // The Success toast is shown before the response is read, so a null response shows Success
        // followed by the Error toast.
        Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show()
        try {
            // notpResponse!! throws on a null response, which lands in the catch below. A null
            // contactNumber makes phoneNumber "null null", while code "+1" and number "2345" give
            // "+1 2345".
            val whatsappSuccessCallback=mapOf("sessionId" to notpResponse!!.sessionId,
                "name" to notpResponse.userName,
                "phoneNumber" to notpResponse.contactNumber?.code +" "+ notpResponse.contactNumber?.number,
                "phone" to notpResponse.contactNumber?.number,
                "code" to notpResponse.contactNumber?.code)
            Log.e("whatsappSuccess", notpResponse.toString())
            activity.channel.invokeMethod("getWhatsappCallback",whatsappSuccessCallback)
            // Posting to the main looper runs the dismiss on the UI thread, whatever thread
            // delivered the callback; the catch path leaves the dialog open.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                dialog.dismiss()//dismiss dialog after 3 seconds
            }, 3000)
        }catch (e:Exception){
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onNotpFailure(error: String?) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}
