/*
 * Drives the chat SDK through the methods Dart calls, using AppHarness.call, and then checks three
 * things: what the SDK stored in CommonData, which activity it started, and what the test server
 * holds, read through post. A second FayeClient subscribes to a user or chat channel, so messages
 * crossing the socket can be seen from outside the app. Every test but the guest one calls signIn
 * first, because post and user read the stored user's en_user_id. The id suffix keeps each test's
 * users and transactions apart. close shuts both sockets after each test.
 */
package com.evtavo.flutter

import android.app.*
import android.content.Intent
import android.view.*
import android.widget.*
import com.evtavo.flutter.AppHarness.call
import com.evtavo.flutter.AppHarness.waitUntil
import com.sydedex.HippoConfig
import com.sydedex.activity.CampaignActivity
import com.sydedex.activity.FuguChannelsActivity
import com.sydedex.database.CommonData
import com.sydedex.utils.UniqueIMEIID
import faye.ConnectionManager
import faye.FayeAgentListener
import faye.FayeClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The chat SDK's calls from the Dart side, and a chat with a second socket client. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * Nanosecond stamp appended to user keys, transaction ids and names, so each test gets keys no
     * earlier test used.
     */
    private val id = System.nanoTime()
    /**
     * Every message the second client receives, parsed. It is copy-on-write so waitUntil can
     * iterate it while the listener appends.
     */
    private val got = CopyOnWriteArrayList<JSONObject>()
    /**
     * Set by otherClient so close can disconnect it. It stays null in tests that never open one.
     */
    private var other: FayeClient? = null
    /**
     * Throws while no user is stored, so it is only read after a sign-in or a guest init has
     * finished.
     */
    private val user get() = CommonData.getUserDetails()!!.data!!

    @After
    fun close() {
        // Closing here keeps one test's connection from carrying into the next.
        ConnectionManager.onClose()
        other?.disconnectServer()
    }

    /**
     * k4 is also the key post sends as app_secret_key. An empty key makes the server refuse.
     */
    private fun signIn(appKey: String = "k4") = AppHarness.signIn(appKey, "u$id")

    /**
     * Sends the given fields, plus the app key and the signed-in user's en_user_id, to the test
     * server under /api, and returns the reply's data field.
     */
    private fun post(path: String, vararg pairs: Pair<String, Any>): Any = AppHarness.serve("/api/$path",
        JSONObject(mapOf("app_secret_key" to "k4", "en_user_id" to user.en_user_id, *pairs))).get("data")

    /**
     * The tests use this to fetch the conversation the app made for the same transaction and user
     * key, then compare channel ids.
     */
    private fun create(vararg pairs: Pair<String, Any>) = post("conversation/createConversation", *pairs) as JSONObject

    /** The activity the app started next, once it has started one. */
    private fun opened(): Activity {
        var a: Activity? = null
        // Fails the test if no activity starts before waitUntil gives up.
        assertTrue(waitUntil { AppHarness.nextActivity()?.also { a = it } != null })
        return a!!
    }

    /**
     * Walks the shown views in layout order and keeps non-empty TextView texts, but skips edit
     * fields. That way the text typed into the input never counts as a shown message.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v !is EditText && v.text.isNotEmpty() -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun texts(a: Activity) = texts(a.window.decorView)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The channel_id extra the chat was started with, or 0 when it is absent.
     */
    private val Activity.channel get() = intent.getLongExtra("channel_id", 0)

    /** A second socket client on [channel], subscribed once its own probe comes back. */
    private fun otherClient(channel: String) = FayeClient(AppHarness.server + "/faye").apply {
        other = this
        setAgentListener(object : FayeAgentListener {
            override fun onReceivedMessage(channel: String, msg: String) { got.add(JSONObject(msg)) }
        })
        subscribeChannel(channel)
        connectServer()
        publish(channel, JSONObject().put("probe", id), false)
        assertTrue(waitUntil { got.isNotEmpty() })
    }

    @Test
    fun signInRegistersConnectsAndSubscribesTheUserChannel() {
        signIn()
        // The server's record for the same unique key must carry the ids and channel the SDK
        // stored locally.
        val server = post("users/putUserDetails", "user_unique_key" to "u$id") as JSONObject
        assertEquals(listOf(user.userId, user.en_user_id, user.userChannel),
            listOf(server.getLong("user_id"), server.getString("en_user_id"), server.getString("user_channel")))
        val seen = CopyOnWriteArrayList<String>()
        val l: (String, JSONObject) -> Unit = { c, _ -> seen.add(c) }
        // Records the channel of each message the app's socket receives. The second client's probe
        // on the user channel then shows that the app subscribed to it.
        ConnectionManager.addMessageListener(l)
        assertTrue(waitUntil { ConnectionManager.isConnected() })
        otherClient("/" + user.userChannel)
        // The listener is removed inside also, before the assertion can fail, so it never stays
        // attached for later tests.
        assertTrue(waitUntil { "/" + user.userChannel in seen }.also { ConnectionManager.removeMessageListener(l) })
        // No app name: refused before init stores anything
        val reply = call("runHippoSdkInitialization", mapOf("userUniqueKey" to "x$id", "appType" to "1",
            "deviceToken" to "t", "appKey" to "other", "language" to "en", "appName" to null, "marketPlaceUserId" to 5))
        assertEquals("error", reply.kind)
        assertEquals("k4", CommonData.getAppKey())
    }

    @Test
    fun guestSignInRegistersTheDevice() {
        AppHarness.launch()
        call("runGuestHippoSdkInitialization", mapOf("deviceToken" to "t", "appKey" to "k4", "appType" to "1",
            "language" to "en", "appName" to "Evtavo", "marketPlaceUserId" to 5))
        // A guest has no user key, so the test waits for both a stored user and a connected socket
        // before reading either.
        assertTrue(waitUntil { CommonData.getUserDetails() != null && ConnectionManager.isConnected() })
        // The server finds the guest by the device id the SDK computes, and that must be the user
        // the app stored.
        val device = UniqueIMEIID.getUniqueIMEIId(RuntimeEnvironment.getApplication())
        assertEquals(user.en_user_id, (post("users/putUserDetails", "device_id" to device) as JSONObject).getString("en_user_id"))
        assertEquals("Guest", user.fullName)
    }

    @Test
    fun engine4OpensTheBotChatFromTheSdkContext() {
        signIn()
        call("configureFlutterEngine4", mapOf("userUniqueKey" to "v$id"))
        val chat = opened()
        // The chat is started without an activity context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(chat.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The bot's greeting arrives after the screen opens, so the test waits for it.
        assertTrue(waitUntil { "Hi! How can we help you today?" in texts(chat) })
        assertEquals("Support", chat.text(R.id.tvChatTitle))
    }

    @Test
    fun engine5OpensTheChatTitledMsgWithStringTagsOnly() {
        signIn()
        // The list mixes a string, a number and null. Only the string may reach the server as a
        // grouping tag.
        call("configureFlutterEngine5", mapOf("transactionId" to "t$id", "vendorId" to "v$id", "msg" to "Order $id",
            "list" to listOf("a", 3, null)))
        val chat = opened()
        assertEquals("Order $id", chat.text(R.id.tvChatTitle))
        // Creating with the same transaction id and user key is expected to return the app's
        // conversation, so matching channel ids show which keys the app sent.
        val conv = create("transaction_id" to "t$id", "user_unique_key" to "v$id")
        assertEquals(chat.channel, conv.getLong("channel_id"))
        assertEquals("[\"a\"]", conv.getJSONArray("grouping_tags").toString())
    }

    @Test
    fun uniqueAttributesChatIsNamedAndKeptPerTransaction() {
        signIn()
        fun open(): Activity {
            call("openChatByUniqueAttributes", mapOf("transactionId" to "t$id", "vendorId" to "v$id", "jobId" to "42",
                "merchantName" to "Shop", "groupingTags" to listOf("g")))
            return opened()
        }
        val first = open()
        // The title is the merchant name, then " #", then the job id: "Shop" and "42" give "Shop
        // #42".
        assertEquals("Shop #42", first.text(R.id.tvChatTitle))
        // A second open with the same transaction id must reuse the channel rather than make a new
        // one.
        assertEquals(first.channel, open().channel)
        // No merchant name: no name sent (the server's default shows); a context that is no activity: the SDK's own
        runBlocking { openChatByUniqueAttributes("t2$id", "v$id", "42", null, null, RuntimeEnvironment.getApplication()) }
        val second = opened()
        assertTrue(second.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(waitUntil { second.text(R.id.tvChatTitle) == "Support" })
    }

    @Test
    fun riderChatHasTheDriverTransactionTagsAndAgentName() {
        signIn()
        call("openChatWithRider", mapOf("agentId" to "3", "jobId" to "7", "vendorId" to "v$id", "agentName" to "Ravi"))
        val chat = opened()
        assertEquals("Ravi", chat.text(R.id.tvChatTitle))
        // The transaction id is the job id followed by _driver and the agent id, here 7_driver3.
        // The rider is added as the other user, driver3.
        val conv = create("transaction_id" to "7_driver3", "user_unique_key" to "v$id")
        assertEquals(chat.channel, conv.getLong("channel_id"))
        assertEquals("[\"driver3\"]", conv.getJSONArray("other_user_unique_key").toString())
        assertEquals("[\"Customer Support\",\"Tookan\"]", conv.getJSONArray("tags").toString())
        call("configureFlutterEngine6", mapOf("riderId" to "3", "vendorId" to "v$id", "jobId" to "7", "agentName" to "Ravi"))
        // configureFlutterEngine6 with the same rider, job and vendor must land in the channel the
        // rider chat opened.
        assertEquals(chat.channel, opened().channel)
    }

    @Test
    fun engine3ShowsTheAnnouncementsUnderTheTitle() {
        signIn()
        call("configureFlutterEngine3", mapOf("announcementKey" to "News", "noAnnouncementKey" to "None yet"))
        val screen = opened()
        // Announcements load after the screen opens. Once they show, the empty-state text must
        // not.
        assertTrue(waitUntil { "Free delivery weekend" in texts(screen) })
        assertEquals("News", screen.text(R.id.tvCampaignTitle))
        assertFalse("None yet" in texts(screen))
    }

    @Test
    fun engine7StoresTheLanguageAndSendsItOnTheSocket() {
        signIn()
        call("configureFlutterEngine7", mapOf("language" to "fr"))
        assertEquals("fr", CommonData.getLanguage())
        val ch = create("transaction_id" to "l$id").getLong("channel_id")
        // The app publishes on its own socket, and the server must store the message tagged with
        // the language set just before.
        ConnectionManager.publish("/$ch", JSONObject().put("message", "bonjour"))
        assertTrue(waitUntil {
            post("conversation/getMessages", "channel_id" to ch).toString().contains("\"lang\":\"fr\"")
        })
    }

    @Test
    fun pushesOpenTheAnnouncementsTheChatOrTheList() {
        signIn()
        // The channel_name becomes the chat title once the chat loads.
        val ch = create("transaction_id" to "p$id", "channel_name" to "Push $id").getLong("channel_id")
        fun push(announcement: Boolean, channel: String): Activity {
            call("showHippoNotification", mapOf("isAnnouncementPush" to announcement, "channelId" to channel, "message" to "{}"))
            return opened()
        }
        // An announcement push opens the announcements screen even though it names a channel.
        assertTrue(push(true, "$ch") is CampaignActivity)
        val chat = push(false, "$ch")
        assertTrue(waitUntil { chat.text(R.id.tvChatTitle) == "Push $id" })
        // A channel id that is no number opens the list, as the empty bundle does
        assertTrue(push(false, "x") is FuguChannelsActivity)
        call("configureFlutterEngine9")
        // configureFlutterEngine9 opens the conversation list directly.
        assertEquals("Support", opened().text(R.id.tvChannelsTitle))
    }

    /** A user with conversations Old, New and Odd (a date no one can read); their ids. */
    private fun threeConversations(): Map<String, Long> {
        signIn()
        val ids = listOf("Old" to "2024-01-01T10:00:00.000Z", "New" to "2024-06-01T10:00:00.000Z", "Odd" to "soon").associate { (name, date) ->
            val ch = create("transaction_id" to "$name$id", "channel_name" to name).getLong("channel_id")
            // Each last message carries its own date_time, which gives the rows their sort dates.
            ConnectionManager.publish("/$ch", JSONObject().put("message", "last $name").put("date_time", date))
            name to ch
        }
        // Splitting on "last " gives one more piece than there are matches, so 4 pieces means all
        // three last messages are in the server's list.
        assertTrue(waitUntil { post("conversation/getConversations").toString().split("last ").size == 4 })
        return ids
    }

    /** The support list, once its three rows show. */
    private fun list(): Activity {
        call("showSupportConversations")
        // The test waits for exactly three rows so the list has loaded before anything reads it.
        return opened().also { a -> assertTrue(waitUntil { a.findViewById<ListView>(R.id.lvChannels).childCount == 3 }) }
    }

    /**
     * Clicks the row at position with its own view, then returns the activity the click opened.
     */
    private fun tap(list: Activity, position: Int) = list.findViewById<ListView>(R.id.lvChannels).let {
        it.performItemClick(it.getChildAt(position), position, 0)
        opened()
    }

    @Test
    fun supportListShowsTheSortedConversationsAndATapOpensTheChat() {
        val ids = threeConversations()
        val list = list()
        // After the title, each row shows its name and then its last message. Rows run newest
        // first, and the conversation whose date cannot be read sorts after both others.
        assertEquals(listOf("Support", "New", "last New", "Old", "last Old", "Odd", "last Odd"), texts(list))
        // Position 1 is the second row, which is Old.
        assertEquals(ids["Old"], tap(list, 1).channel)
    }

    @Test
    fun pushedChannelsShowUnreadUntilOpened() {
        val ids = threeConversations()
        // The pushed channel id goes in as a string inside an ArrayList.
        call("updateHippoPushData", mapOf("channelIdList" to arrayListOf(ids["Old"].toString())))
        // Names of the rows whose unread marker is visible.
        fun unread(list: Activity) = list.findViewById<ListView>(R.id.lvChannels).let { lv -> (0 until 3).map { lv.getChildAt(it) } }
            .filter { it.findViewById<View>(R.id.vUnread).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.tvChannelName).text.toString() }
        val list = list()
        assertEquals(listOf("Old"), unread(list))
        tap(list, 1)
        // Opening the chat clears its mark, so a fresh list shows none.
        assertEquals(emptyList<String>(), unread(list()))
    }

    @Test
    fun clearDropsTheDataClosesTheSocketAndCancelsSdkNotifications() {
        val main = signIn()
        assertTrue(waitUntil { ConnectionManager.isConnected() })
        val nm = main.getSystemService(NotificationManager::class.java)
        for (ch in listOf("hippo_chat", "app_orders")) {
            // Notification channels must exist before anything can post on them.
            nm.createNotificationChannel(NotificationChannel(ch, ch, NotificationManager.IMPORTANCE_DEFAULT))
            nm.notify(ch.length, Notification.Builder(main, ch).setSmallIcon(android.R.drawable.ic_dialog_info).build())
        }
        call("clearHippoData")
        assertNull(CommonData.getUserDetails())
        assertEquals("", HippoConfig.getInstance().appKey)
        assertFalse(ConnectionManager.isConnected())
        // Only the notification on the app's own channel may remain after the clear.
        assertEquals(listOf("app_orders"), nm.activeNotifications.map { it.notification.channelId })
    }

    @Test
    fun aSentMessageReachesTheServerAndAnotherClientWhoseReplyShows() {
        signIn()
        call("openChatByUniqueAttributes", mapOf("transactionId" to "c$id", "vendorId" to "v$id", "merchantName" to "Chat"))
        val chat = opened()
        // The second client listens on the chat's channel so the app's sent message can be seen
        // arriving.
        otherClient("/${chat.channel}")
        chat.findViewById<EditText>(R.id.etMessage).setText("Where is my order?")
        chat.findViewById<View>(R.id.btnSend).performClick()
        assertTrue(waitUntil {
            // Both the other client and the server's stored history must show the text.
            got.any { it.optString("message") == "Where is my order?" } &&
                post("conversation/getMessages", "channel_id" to chat.channel).toString().contains("Where is my order?")
        })
        // The reply is published under a user_id and full_name other than the signed-in user's.
        other!!.publish("/${chat.channel}", JSONObject().put("message", "On its way").put("user_id", 0).put("full_name", "Agent"), false)
        assertTrue(waitUntil { "On its way" in texts(chat) })
        // Its own echo from the server is not shown twice
        assertEquals(1, texts(chat).count { it == "Where is my order?" })
    }

    @Test
    fun serverRefusalsReachTheScreens() {
        // An empty app key makes the server refuse. The refusal's message is shown in an alert,
        // and no chat starts.
        signIn("")
        call("openChatByUniqueAttributes", mapOf("transactionId" to "f$id", "merchantName" to "Shop"))
        assertTrue(waitUntil {
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == "Invalid app secret key"
        })
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        call("configureFlutterEngine3", mapOf("noAnnouncementKey" to "None yet"))
        val screen = opened()
        assertTrue(waitUntil { "None yet" in texts(screen) })
        // With the announcements refused and no announcementKey passed, the title falls back to
        // the app's own string resource.
        assertEquals(screen.getString(R.string.hippo_announcements), screen.text(R.id.tvCampaignTitle))
    }
}
