/*
 * Speaks Bayeux to a Faye server over one OkHttp WebSocket. Opening the socket sends a handshake;
 * its successful reply stores the client id, starts the connect loop, resubscribes every
 * remembered channel and flushes publishes queued meanwhile. Each successful connect reply sends
 * the next connect, and a refused one starts a new handshake. Callbacks from a replaced socket are
 * ignored; a closed or failed socket clears the state and tells the listener.
 */
package faye

import android.util.Log
import com.sydedex.HippoConfig
import com.sydedex.activity.HippoActivityLifecycleCallback
import com.sydedex.encription.JsCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bayeux client over one OkHttp WebSocket to a Faye server (url ends in /faye).
 * Subscribed channels are sent again after every handshake; publishes wait for it.
 */
class FayeClient(private val url: String) : BaseSocketClient() {

    private val http = OkHttpClient()
    private var socket: WebSocket? = null
    private var clientId: String? = null
    private var lang: String? = null
    private var seq = 0
    private var listener: FayeClientListener? = null
    private var agentListener: FayeAgentListener? = null
    /**
     * Channels the caller wants; kept across reconnects and replayed after each successful
     * handshake, in insertion order.
     */
    private val channels = LinkedHashSet<String>()
    /**
     * Publishes made while no client id exists; written after the next handshake and dropped by
     * disconnectServer.
     */
    private val outbox = ArrayList<JSONObject>()

    override fun setmConnectionListener(mConnectionListener: FayeClientListener?) {
        listener = mConnectionListener
    }

    override fun setAgentListener(listener: FayeAgentListener?) {
        agentListener = listener
    }

    @Synchronized
    override fun connectServer() {
        if (socket != null) return
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = handshake(webSocket)

            override fun onMessage(webSocket: WebSocket, text: String) = onReply(webSocket, JSONArray(text))

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("FayeClient", "socket failed: $t")
                dropped(webSocket)
            }
        })
    }

    @Synchronized
    private fun handshake(ws: WebSocket) {
        // Comparing against the current socket keeps events from a replaced or dropped socket from
        // changing state.
        if (ws !== socket) return
        // Clearing the id first keeps the handshake message unstamped and makes publishes queue in
        // the outbox until the reply arrives.
        clientId = null
        write(JSONObject().put("channel", "/meta/handshake").put("version", "1.0")
            .put("supportedConnectionTypes", JSONArray().put("websocket")))
    }

    @Synchronized
    private fun onReply(ws: WebSocket, replies: JSONArray) {
        if (ws !== socket) return
        for (i in 0 until replies.length()) {
            val m = replies.getJSONObject(i)
            val channel = m.optString("channel")
            when {
                channel == "/meta/handshake" -> if (m.optBoolean("successful")) {
                    clientId = m.getString("clientId")
                    connect()
                    // Runs after clientId is set, so each resubscribe and queued publish is
                    // stamped with the new id; the outbox keeps its queue order.
                    channels.forEach { write(subscription("/meta/subscribe", it)) }
                    outbox.forEach(::write)
                    outbox.clear()
                    listener?.onConnectedServer()
                } else Log.e("FayeClient", "handshake refused: $m")
                // A refused connect (e.g. unknown client id after a server restart) needs a new handshake.
                channel == "/meta/connect" -> if (m.optBoolean("successful")) connect() else handshake(ws)
                channel.startsWith("/meta/") -> if (!m.optBoolean("successful")) Log.e("FayeClient", "refused: $m")
                // Any non-meta message carrying data is handed as JSON text to both listeners, in
                // the order received.
                m.has("data") -> {
                    val data = m.get("data").toString()
                    listener?.onReceivedMessage(channel, data)
                    agentListener?.onReceivedMessage(channel, data)
                }
            }
        }
    }

    @Synchronized
    private fun dropped(ws: WebSocket) {
        // Clearing both fields lets the next connectServer open a new socket and makes new
        // publishes queue until a handshake.
        if (ws !== socket) return
        socket = null
        clientId = null
        listener?.onDisconnectedServer()
    }

    private fun connect() = write(JSONObject().put("channel", "/meta/connect").put("connectionType", "websocket"))

    private fun subscription(meta: String, channel: String) = JSONObject().put("channel", meta).put("subscription", channel)

    /**
     * Every outgoing message gets a rising id, e.g. the third write sends id "3", plus the client
     * id and language ext when known; with no socket nothing is sent.
     */
    private fun write(m: JSONObject) {
        m.put("id", (++seq).toString())
        clientId?.let { m.put("clientId", it) }
        lang?.let { m.put("ext", JSONObject().put("lang", it)) }
        socket?.send(JSONArray().put(m).toString())
    }

    @Synchronized
    override fun subscribeChannel(channel: String) {
        // Only a newly added channel is sent, and only while connected; otherwise the handshake
        // reply subscribes it later.
        if (channels.add(channel) && clientId != null) write(subscription("/meta/subscribe", channel))
    }

    @Synchronized
    override fun unsubscribeChannel(channel: String) {
        if (channels.remove(channel) && clientId != null) write(subscription("/meta/unsubscribe", channel))
    }

    /** With hasEncript the data's "message" is sent encrypted with the app key (plain when no encryptor is set). */
    override fun publish(channel: String, data: JSONObject, hasEncript: Boolean) {
        val encryptor = HippoActivityLifecycleCallback.mJsEncryptor
        if (!hasEncript || encryptor == null) return send(channel, data)
        encryptor.encrypt(data.optString("message"), HippoConfig.getInstance().appKey, object : JsCallback {
            // The copy made from data's text gets the encrypted message, so the caller's object
            // keeps its plain text.
            override fun onResult(result: String) = send(channel, JSONObject(data.toString()).put("message", result))

            override fun onError(errorMessage: String) {
                Log.e("FayeClient", "not sent, encryption failed: $errorMessage")
            }
        })
    }

    @Synchronized
    private fun send(channel: String, data: JSONObject) {
        val m = JSONObject().put("channel", channel).put("data", data)
        if (clientId != null) write(m) else outbox.add(m)
    }

    @Synchronized
    override fun disconnectServer() {
        val ws = socket ?: return
        // The disconnect notice goes out before socket is nulled, since write sends through
        // socket, and only when a handshake completed.
        if (clientId != null) write(JSONObject().put("channel", "/meta/disconnect"))
        socket = null
        clientId = null
        outbox.clear()
        // State is cleared before close, so the later onClosed callback fails the identity check
        // and does not report a second disconnect.
        ws.close(1000, null)
        listener?.onDisconnectedServer()
    }

    @Synchronized
    override fun unsubscribeAll() = channels.toList().forEach(::unsubscribeChannel)

    @Synchronized
    override fun updateLang(lang: String) {
        this.lang = lang
    }

    @Synchronized
    override fun isOpened(): Boolean = socket != null

    @Synchronized
    override fun isConnectedServer(): Boolean = clientId != null
}
