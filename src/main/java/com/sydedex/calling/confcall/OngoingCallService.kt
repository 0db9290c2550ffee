package com.sydedex.calling.confcall

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat

// Answer on the incoming-call notification: marks the call connected, opens its invite link
// and stops.
class OngoingCallService : Service() {

    // The call shown now, shared with CallConfig and HungUpBroadcast.
    object NotificationServiceState {
        var isConferenceConnected: Boolean = false
        var inviteLink: String = ""
        var muid: String = ""
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).cancel(PushReceiver.notificationId(NotificationServiceState.muid))
        NotificationServiceState.isConferenceConnected = true
        val link = intent?.getStringExtra("invite_link") ?: NotificationServiceState.inviteLink
        if (link.isNotEmpty()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
