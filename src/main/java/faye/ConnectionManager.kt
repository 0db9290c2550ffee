package faye

import android.os.Handler
import android.os.Looper
import com.sydedex.database.CommonData
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Owns the SDK's one Faye client on the chat server. Its channels are subscribed again after each
 * reconnect; a dropped socket is reopened after a short pause until onClose().
 */
object ConnectionManager : FayeClientListener {

    @Volatile
    private var client: FayeClient? = null
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<(String, JSONObject) -> Unit>()
    private val reconnect = Runnable { client?.connectServer() }

    @Synchronized
    fun initFayeConnection() {
        val c = client ?: FayeClient(CommonData.getServerUrl() + "/faye").also {
            CommonData.getLanguage()?.let(it::updateLang)
            it.setmConnectionListener(this)
            client = it
        }
        c.connectServer()
    }

    fun isConnected(): Boolean = client?.isConnectedServer() == true

    /** Kept until unsubscribed; sent once the socket is connected. */
    fun subScribeChannel(channel: String) {
        client?.subscribeChannel(channel)
    }

    fun unsubScribeChannel(channel: String) {
        client?.unsubscribeChannel(channel)
    }

    /** Sends data unencrypted; held until the socket is connected. */
    fun publish(channel: String, data: JSONObject) {
        client?.publish(channel, data, false)
    }

    /** The language is stored by the SDK; a new client reads it from there. */
    fun updateLang(lang: String) {
        client?.updateLang(lang)
    }

    /** Disconnects and forgets the client and its channels. */
    @Synchronized
    fun onClose() {
        client?.also { client = null }?.disconnectServer()
    }

    /** l gets the channel and the message data on the main thread. */
    fun addMessageListener(l: (channel: String, data: JSONObject) -> Unit) {
        listeners.add(l)
    }

    fun removeMessageListener(l: (channel: String, data: JSONObject) -> Unit) {
        listeners.remove(l)
    }

    override fun onConnectedServer() {
        main.removeCallbacks(reconnect)
    }

    override fun onDisconnectedServer() {
        main.postDelayed(reconnect, 3000)
    }

    override fun onReceivedMessage(channel: String, msg: String) {
        val data = runCatching { JSONObject(msg) }.getOrNull() ?: return
        main.post { listeners.forEach { it(channel, data) } }
    }
}
