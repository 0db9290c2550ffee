/*
 * Shows one chat channel: it reads the channel id and name from the intent, builds the Faye
 * channel "/<id>", binds a two-line list to the shared messages list, clears the channel from the
 * stored unread set, and registers a listener, subscribes and fetches the history. Each sent
 * message is published, then shown at once, and its text goes into sentTexts so the server's echo
 * is dropped once. History from the server is put in front of whatever live messages arrived
 * meanwhile. The listener is removed in onDestroy.
 */
package com.sydedex.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.sydedex.HippoConfig
import com.sydedex.R
import com.sydedex.database.CommonData
import com.sydedex.model.Message
import com.sydedex.model.MessagesResponse
import com.sydedex.retrofit.APIError
import com.sydedex.retrofit.ResponseResolver
import com.sydedex.retrofit.RestClient
import faye.ConnectionManager
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Chat screen of one channel: its messages from the server, live ones from Faye, and a send box.
class FuguChatActivity : AppCompatActivity() {

    /**
     * The adapter is built on this same list object, so every change here must be followed by
     * notifyDataSetChanged, as show and loadMessages do.
     */
    private val messages = ArrayList<Message>()
    private lateinit var adapter: ArrayAdapter<Message>
    /**
     * Stays -1 when the intent has no "channel_id", which then gives the channel name "/-1".
     */
    private var channelId = -1L
    private var channel = ""
    private lateinit var tvTitle: TextView
    // Texts this screen published whose echo from the server is still to come.
    private val sentTexts = ArrayList<String>()

    /**
     * Filters on the full channel string, so traffic for other channels that reaches
     * ConnectionManager is ignored here.
     */
    private val listener: (String, JSONObject) -> Unit = { ch, data ->
        if (ch == channel) onArrived(data) // ConnectionManager calls on the main thread
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fugu_chat)
        channelId = intent.getLongExtra("channel_id", -1L)
        // For example channel_id 42 gives "/42", the one name used to subscribe, publish and
        // filter incoming messages.
        channel = "/$channelId"
        tvTitle = findViewById(R.id.tvChatTitle)
        tvTitle.text = intent.getStringExtra("channel_name")

        // text1 is passed as the field id, but getView sets both rows itself, so the row shows the
        // sender's name over the message text instead of the adapter's default text.
        adapter = object : ArrayAdapter<Message>(this, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    findViewById<TextView>(android.R.id.text1).text = messages[position].fullName
                    findViewById<TextView>(android.R.id.text2).text = messages[position].message
                }
        }
        findViewById<ListView>(R.id.lvMessages).adapter = adapter
        val etMessage = findViewById<EditText>(R.id.etMessage)
        // Whitespace-only input is trimmed to empty and not sent; the box is cleared only after a
        // send.
        findViewById<View>(R.id.btnSend).setOnClickListener {
            val text = etMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                send(text)
                etMessage.text.clear()
            }
        }

        // Unread ids are stored as strings; the list is written back only when this channel was in
        // it.
        val unread = CommonData.getUnreadChannels()
        if (unread.remove(channelId.toString())) CommonData.saveUnreadChannels(unread)

        // The listener is added before the subscribe call, so it is already registered when
        // messages for the channel start to come in.
        ConnectionManager.addMessageListener(listener)
        ConnectionManager.subScribeChannel(channel)
        loadMessages()
    }

    private fun loadMessages() {
        // With no stored user, en_user_id goes out as an empty string.
        val params = hashMapOf<String, Any>(
            "app_secret_key" to HippoConfig.getInstance().appKey,
            "en_user_id" to (CommonData.getUserDetails()?.data?.en_user_id ?: ""),
            "channel_id" to channelId
        )
        RestClient.getApiInterface().getMessages(params)
            .enqueue(object : ResponseResolver<MessagesResponse>(this, true, true) {
                // Adding at index 0 keeps the messages that came in live meanwhile at the end. For
                // example live [C] plus history [A, B] gives [A, B, C].
                override fun success(res: MessagesResponse) {
                    // A push opens the chat without a name: the server's one is shown.
                    if (tvTitle.text.isNullOrEmpty()) tvTitle.text = res.data?.channelName
                    // Live messages that came in meanwhile stay after the stored ones.
                    messages.addAll(0, res.data?.messages ?: emptyList())
                    adapter.notifyDataSetChanged()
                }

                override fun failure(error: APIError) {
                    // ResponseResolver shows the error; live messages still arrive.
                }
            })
    }

    /**
     * With no stored user, user_id is -1 and full_name is empty. The time is formatted in UTC with
     * millisecond precision and a literal trailing Z.
     */
    private fun send(text: String) {
        val user = CommonData.getUserDetails()?.data
        val json = JSONObject()
            .put("message", text)
            .put("user_id", user?.userId ?: -1L)
            .put("full_name", user?.fullName ?: "")
            .put("date_time", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
            .put("message_type", 1)
        // The text is recorded after the publish and before the message is shown locally;
        // onArrived uses it to recognise the echo.
        ConnectionManager.publish(channel, json)
        sentTexts.add(text)
        show(json)
    }

    /**
     * optLong gives 0 when "user_id" is missing. With no stored user the comparison with a null id
     * is false, so the message is shown.
     */
    private fun onArrived(data: JSONObject) {
        val text = data.optString("message")
        if (text.isEmpty()) return
        // remove drops only one matching entry. For example, sending "hi" twice leaves two
        // entries, so two echoes are dropped, and a third own "hi" from elsewhere is shown.
        val own = data.optLong("user_id") == CommonData.getUserDetails()?.data?.userId
        // The server sends our own message back on the channel: it is already shown.
        if (own && sentTexts.remove(text)) return
        show(data)
    }

    /**
     * Both local sends and received data go through Gson from the JSON text into a Message, so
     * both are mapped in the same way.
     */
    private fun show(json: JSONObject) {
        messages.add(Gson().fromJson(json.toString(), Message::class.java))
        adapter.notifyDataSetChanged()
    }

    /**
     * The listener is removed before the rest of the teardown; the subscription itself is left as
     * it is.
     */
    override fun onDestroy() {
        ConnectionManager.removeMessageListener(listener)
        super.onDestroy()
    }
}
