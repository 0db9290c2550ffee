/*
 * Lists the user's conversations and opens a chat on tap. onResume reloads the list each time. The
 * backing list is cleared and refilled in place so the adapter sees the change, each conversation
 * is marked unread when CommonData lists its channel id, and the result is ordered by
 * ConversationSorter. A tap passes the channel id and name to FuguChatActivity.
 */
package com.sydedex.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sydedex.HippoConfig
import com.sydedex.R
import com.sydedex.database.CommonData
import com.sydedex.model.ConversationListResponse
import com.sydedex.model.FuguConversation
import com.sydedex.model.SmartChatOrderConfig
import com.sydedex.retrofit.APIError
import com.sydedex.retrofit.ResponseResolver
import com.sydedex.retrofit.RestClient
import com.sydedex.utils.ConversationSorter

// The user's conversations, ordered by ConversationSorter; unread pushes are marked.
class FuguChannelsActivity : AppCompatActivity() {

    /**
     * The adapter's backing list. It must be changed in place, because the adapter keeps this
     * reference.
     */
    private val conversations = ArrayList<FuguConversation>()
    private lateinit var adapter: ArrayAdapter<FuguConversation>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fugu_channels)
        findViewById<TextView>(R.id.tvChannelsTitle).text = intent.getStringExtra("title")
        adapter = object : ArrayAdapter<FuguConversation>(this, R.layout.item_fugu_channel, R.id.tvChannelName, conversations) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    val c = conversations[position]
                    findViewById<TextView>(R.id.tvChannelName).text = c.channelName
                    findViewById<TextView>(R.id.tvLastMessage).text = c.lastMessage
                    // INVISIBLE keeps the marker's space, so rows line up whether or not they are
                    // unread.
                    findViewById<View>(R.id.vUnread).visibility = if (c.isUnread) View.VISIBLE else View.INVISIBLE
                }
        }
        val lvChannels = findViewById<ListView>(R.id.lvChannels)
        lvChannels.adapter = adapter
        lvChannels.setOnItemClickListener { _, _, position, _ ->
            val c = conversations[position]
            // A conversation without a channel id opens with -1.
            startActivity(Intent(this, FuguChatActivity::class.java)
                .putExtra("channel_id", c.channelId ?: -1L)
                .putExtra("channel_name", c.channelName))
        }
    }

    // Reloaded on every return, so last messages and unread marks are fresh.
    override fun onResume() {
        super.onResume()
        val params = hashMapOf<String, Any>(
            "app_secret_key" to HippoConfig.getInstance().appKey,
            "en_user_id" to (CommonData.getUserDetails()?.data?.en_user_id ?: "")
        )
        RestClient.getApiInterface().getConversations(params)
            .enqueue(object : ResponseResolver<ConversationListResponse>(this, conversations.isEmpty(), true) {
                override fun success(res: ConversationListResponse) {
                    val unread = CommonData.getUnreadChannels()
                    val list = res.data ?: emptyList()
                    // The match uses the string form of the id; for example, id 42 matches "42",
                    // and a null id becomes "null".
                    list.forEach { it.isUnread = unread.contains(it.channelId.toString()) }
                    conversations.clear()
                    // The sort uses a default SmartChatOrderConfig.
                    conversations.addAll(ConversationSorter.sort(list, SmartChatOrderConfig()))
                    adapter.notifyDataSetChanged()
                }

                override fun failure(error: APIError) {
                    // ResponseResolver shows the error; the last list stays.
                }
            })
    }
}
