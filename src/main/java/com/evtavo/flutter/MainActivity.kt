/*
 * Connects the Flutter side to the native chat SDK through one MethodChannel. Calls from Dart
 * reach onMethodCall, which dispatches on the method name, mostly to package-level functions run
 * in lifecycleScope coroutines, and answers each call's Result. Events go the other way through
 * channel.invokeMethod: notification taps and stored chat pushes from handOverPushes (run in
 * onCreate and onNewIntent), foreground chat pushes from a local broadcast, and NOTP backup
 * results from the listener installed in onCreate. All of these need channel, which
 * configureFlutterEngine sets. onDestroy unregisters the receiver and clears the shared listener,
 * so neither points at a destroyed activity afterwards.
 */
package com.evtavo.flutter

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.sydedex.HippoConfig
import com.sydedex.NotpBackupCallbackManager
import com.sydedex.dialog.PromotionalDialog
import com.sydedex.model.promotionalPopupData.PromotionData
import com.sydedex.optless.HippoWAManager
import com.sydedex.optless.NotpBackupStatusChecker
import com.sydedex.optless.NotpUserDetailCallback
import com.sydedex.optless.WhatsappLoginButton
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch

/**
 * The Flutter screen. Its channel maps each method to the function of the same name in this
 * package, the arguments taken by parameter name.
 */
class MainActivity : FlutterFragmentActivity() {
    /**
     * Set in configureFlutterEngine. Because it is lateinit, any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel

    // Chat pushes that arrive while the app runs (sent by MyFirebaseService)
    private val foregroundPushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each extra becomes a map entry under its own key. A broadcast with no extras throws
            // at the !!.
            channel.invokeMethod("onHippoForegroundPush", extrasOf(intent.extras!!))
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Dart must open a MethodChannel with this same name, or the calls never meet.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.evtavo.flutter")
        // Flutter delivers every incoming call to this handler on the platform's main thread.
        channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The WhatsApp login's result launcher must be registered before the activity starts.
        HippoWAManager.getInstance().add(this)
        // The receiver stays registered from onCreate to onDestroy, so it also gets pushes while
        // the activity is stopped but still alive.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(foregroundPushReceiver, IntentFilter("com.evtavo.flutter.HIPPO_FOREGROUND_PUSH"))
        // The listener lives in a global object. Setting it here replaces any earlier listener. On
        // success the JSON is persisted first, and Dart then gets it together with the id that
        // persist returned; ackNotpBackup later takes that id back.
        NotpBackupCallbackManager.notpBackup = object : NotpBackupCallbackManager.NotpBackupListener {
            override fun onNotpSuccess(json: String) {
                val id = NotpBridge.persist(this@MainActivity, json)
                channel.invokeMethod("onNotpBackup", mapOf("payload" to json, "id" to id))
            }

            override fun onNotpFailure(message: String) {
                channel.invokeMethod("onNotpBackupFailure", message)
            }
        }
        // On a cold start, the pushes come from the launching intent.
        handOverPushes(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes later getIntent calls return the new intent instead of the one that first
        // started the activity.
        setIntent(intent)
        handOverPushes(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the activity comes to the front. Per NotpBackupCallbackManager, the
        // outcome reaches the listener that onCreate installed.
        NotpBackupStatusChecker.checkPending()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundPushReceiver)
        // The listener captures this activity and its channel. Clearing it stops a late result
        // from calling into a destroyed screen.
        NotpBackupCallbackManager.notpBackup = null
        super.onDestroy()
    }

    // A notification tap's extras, then the chat push stored while the app was in the background
    private fun handOverPushes(intent: Intent?) {
        // An intent with no extras, or with an empty bundle, sends nothing.
        intent?.extras?.takeIf { !it.isEmpty }?.let { channel.invokeMethod("onNotificationTap", extrasOf(it)) }
        // The file name and the key must match wherever the pending push was stored.
        val prefs = getSharedPreferences("hippo_push_prefs", Context.MODE_PRIVATE)
        prefs.getString("hippo_pending_payload", null)?.let {
            channel.invokeMethod("onPendingHippoPayload", it)
            // The payload is removed once it has been sent, so each stored push goes to Dart at
            // most once. apply() writes to disk asynchronously.
            prefs.edit().remove("hippo_pending_payload").apply()
        }
    }

    /**
     * Bundle.get(String) is deprecated, which is why the warning is suppressed. Values pass
     * through unchanged, so a type the channel's codec cannot encode makes invokeMethod throw.
     */
    @Suppress("DEPRECATION")
    private fun extrasOf(extras: Bundle): Map<String, Any?> = extras.keySet().associateWith { extras.get(it) }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Reads one named argument. Its type comes from the parameter it fills, so Dart must send
        // the type the callee expects.
        fun <T> arg(key: String): T = call.argument<T>(key)
        // A suspend function runs in a coroutine; nothing it returns, so Dart gets null when done.
        fun launchCall(block: suspend () -> Unit) = lifecycleScope.launch {
            try {
                block()
                result.success(null)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }
        // Catches only what is thrown synchronously: reading arguments in the non-coroutine
        // branches, building a dialog, or parsing JSON. Errors inside the launched coroutines are
        // handled by launchCall, because launch returns at once. For example,
        // "configureFlutterEngine7" with {"language": "en"} runs configureFlutterEngine7("en") and
        // then sends success(null).
        try {
            when (call.method) {
                "clearHippoData" -> launchCall { clearHippoData(this) }
                "configureFlutterEngine3" -> launchCall { configureFlutterEngine3(call, this) }
                "configureFlutterEngine4" -> launchCall { configureFlutterEngine4(arg("userUniqueKey")) }
                "configureFlutterEngine5" -> launchCall {
                    configureFlutterEngine5(arg("transactionId"), arg("vendorId"), arg("msg"), arg("list"), this)
                }
                "configureFlutterEngine6" -> launchCall {
                    configureFlutterEngine6(this, arg("riderId"), arg("vendorId"), arg("jobId"), arg("agentName"))
                }
                "configureFlutterEngine7" -> launchCall { configureFlutterEngine7(arg("language")) }
                "configureFlutterEngine9" -> launchCall { configureFlutterEngine9(this) }
                // Answers the result itself
                "initializeZenroRix" -> lifecycleScope.launch {
                    try {
                        // Inside lifecycleScope.launch, this is the CoroutineScope, so the
                        // activity must be named with this@MainActivity. The launchCall blocks
                        // have no receiver, so their this is already the activity.
                        initializeZenroRix(arg("appKey"), this@MainActivity, arg("firstName"), arg("lastName"), arg("storeId"),
                            arg("email"), arg("phone"), arg("isSurveyNow"), arg("languageCode"), result)
                    } catch (e: Exception) {
                        result.error("ERROR", e.message, null)
                    }
                }
                "openChatByUniqueAttributes" -> launchCall {
                    openChatByUniqueAttributes(arg("transactionId"), arg("vendorId"), arg("jobId"), arg("merchantName"),
                        arg("groupingTags"), this)
                }
                "openChatWithRider" -> launchCall {
                    // The package qualifier selects the top-level function rather than the
                    // companion's function of the same name.
                    com.evtavo.flutter.openChatWithRider(arg("agentId"), arg("jobId"), arg("vendorId"), arg("agentName"), this)
                }
                "runGuestHippoSdkInitialization" -> launchCall {
                    runGuestHippoSdkInitialization(this, arg("deviceToken"), arg("appKey"), arg("appType"), arg("language"),
                        arg("appName"), arg("marketPlaceUserId"))
                }
                "runHippoSdkInitialization" -> launchCall {
                    runHippoSdkInitialization(this, arg("userUniqueKey"), arg("appType"), arg("deviceToken"), arg("appKey"),
                        arg("language"), arg("appName"), arg("marketPlaceUserId"))
                }
                "showHippoNotification" -> launchCall {
                    showHippoNotification(this, arg("isAnnouncementPush"), arg("channelId"), arg("message"))
                }
                "showSupportConversations" -> launchCall { showSupportConversations(this) }
                "updateHippoPushData" -> launchCall { updateHippoPushData(arg("channelIdList")) }
                "whatsAppLogin" -> {
                    // The Result is answered as soon as the dialog shows. The login outcome goes
                    // to the callback, not to this call.
                    showWhatsAppDialog { WhatsAppLoginCallback(this, this, it) }
                    result.success(null)
                }
                "whatsAppPhoneVerification" -> {
                    val isFromEditProfile: Boolean = arg("isFromEditProfile")
                    val updatedPhone: String = arg("updatedPhone")
                    showWhatsAppDialog { WhatsAppPhoneVerificationCallback(isFromEditProfile, updatedPhone, this, this, it) }
                    result.success(null)
                }
                "showPromotionalDialog" -> {
                    // A malformed string makes Gson throw, which reaches the outer catch as an
                    // error. When colorId is absent, hippo_white is used. If with returns null,
                    // nothing is shown but success is still sent.
                    val data = Gson().fromJson(arg<String>("data"), PromotionData::class.java)
                    PromotionalDialog.with(this, call.argument<Int>("colorId") ?: R.color.hippo_white, data,
                        PromotionalDialogClickHandler())?.show()
                    result.success(null)
                }
                "consumeNotpBackup" -> result.success(NotpBridge.consume(this)?.let { mapOf("payload" to it.first, "id" to it.second) })
                "ackNotpBackup" -> {
                    NotpBridge.ack(this, arg("id"))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    /**
     * The factory receives the dialog before it is shown, so the callback can hold on to it. If
     * the layout lacks the button, the !! throws into onMethodCall's catch.
     */
    private fun showWhatsAppDialog(callback: (Dialog) -> NotpUserDetailCallback) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_whatsapp_login)
        dialog.findViewById<WhatsappLoginButton>(R.id.whatsappLoginButton)!!.setResultCallback(callback(dialog))
        dialog.show()
    }

    /**
     * Uses the application, not the activity, as the SDK's context.
     */
    fun initializeHippoSdk(userUniqueKey: String, appType: String, deviceToken: String, appKey: String, language: String,
                           appName: String, marketPlaceUserId: Int) {
        HippoConfig.getInstance().init(application, appKey, appType, userUniqueKey, deviceToken, language, appName, marketPlaceUserId)
    }

    fun initializeHippoSdkForGuestUser(deviceToken: String, appKey: String, appType: String, language: String, appName: String,
                                       marketPlaceUserId: Int) {
        // A null user key makes HippoConfig.init leave user_unique_key out of the registration and
        // store null as the key.
        HippoConfig.getInstance().init(application, appKey, appType, null, deviceToken, language, appName, marketPlaceUserId)
    }

    companion object {
        // The chat opens in the activity's coroutine scope; the sixth argument is not used.
        fun openChatWithRider(activity: MainActivity, riderId: String, vendorId: String, jobId: String, agentName: String, sixth: Any?) {
            activity.lifecycleScope.launch {
                // The package-level function takes jobId before vendorId, the reverse of this
                // signature's order.
                com.evtavo.flutter.openChatWithRider(riderId, jobId, vendorId, agentName, activity)
            }
        }
    }
}
