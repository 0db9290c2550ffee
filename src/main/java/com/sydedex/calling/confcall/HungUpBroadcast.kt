package com.sydedex.calling.confcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

// Reject on the incoming-call notification, or a hang-up push for the shown call: removes that
// call's notification and clears the call state.
class HungUpBroadcast : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra("action") != "rejectCall") return
        val state = OngoingCallService.NotificationServiceState
        NotificationManagerCompat.from(context).cancel(PushReceiver.notificationId(intent.getStringExtra("muid") ?: state.muid))
        state.isConferenceConnected = false
        state.inviteLink = ""
        state.muid = ""
    }
}
