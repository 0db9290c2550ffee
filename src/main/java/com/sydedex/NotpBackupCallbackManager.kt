package com.sydedex

// Holds the app's listener for results of the NOTP backup-login status check.
object NotpBackupCallbackManager {
    var notpBackup: NotpBackupListener? = null

    interface NotpBackupListener {
        // The confirmed OtpStatusResponse as Gson JSON.
        fun onNotpSuccess(json: String)
        fun onNotpFailure(message: String)
    }
}
