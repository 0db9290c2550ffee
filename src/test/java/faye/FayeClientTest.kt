/*
 * Runs the app's Faye connection (ConnectionManager, A) and a second FayeClient (B) against the
 * harness server. It checks that each receives the other's messages on /7 and that B gets none
 * after unsubscribing while its /8 messages still arrive. It also checks that disconnecting
 * reports through B's listener. The nanoTime suffix keeps this run's messages apart from any
 * others on the same channels.
 */
package faye

import com.evtavo.flutter.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FayeClientTest {
    @Test
    fun twoClientsExchangeOnSevenUntilUnsubscribedAndDisconnect() {
        val id = System.nanoTime()
        // Copy-on-write lists, so the waiting test can read them while the clients' callbacks add
        // to them.
        val seenByA = CopyOnWriteArrayList<String>()
        val seenByB = CopyOnWriteArrayList<String>()
        var bDown = false
        val onA: (String, JSONObject) -> Unit = { c, d -> seenByA.add("$c ${d.optString("text")}") }
        fun msg(text: String) = JSONObject().put("text", "$text$id")

        // A: the app's client; B: a second client on the same server
        ConnectionManager.onClose()
        ConnectionManager.initFayeConnection()
        ConnectionManager.subScribeChannel("/7")
        ConnectionManager.addMessageListener(onA)
        val b = FayeClient(AppHarness.server + "/faye")
        b.setmConnectionListener(object : FayeClientListener {
            override fun onConnectedServer() {}
            override fun onDisconnectedServer() { bDown = true }
            override fun onReceivedMessage(channel: String, msg: String) { seenByB.add("$channel ${JSONObject(msg).optString("text")}") }
        })
        b.subscribeChannel("/7")
        b.subscribeChannel("/8")
        b.connectServer()
        try {
            assertTrue(AppHarness.waitUntil { ConnectionManager.isConnected() && b.isConnectedServer() })
            // Each one's own echo shows its subscription holds
            ConnectionManager.publish("/7", msg("a0"))
            b.publish("/7", msg("b0"), false)
            assertTrue(AppHarness.waitUntil { "/7 a0$id" in seenByA && "/7 b0$id" in seenByB })

            ConnectionManager.publish("/7", msg("a1"))
            b.publish("/7", msg("b1"), false)
            assertTrue(AppHarness.waitUntil { "/7 a1$id" in seenByB && "/7 b1$id" in seenByA })

            // B leaves /7; /8 messages after it show what B would have had by then
            b.unsubscribeChannel("/7")
            b.publish("/8", msg("b2"), false)
            // B's own /8 message coming back means the server has handled the unsubscribe sent
            // before it.
            assertTrue(AppHarness.waitUntil { "/8 b2$id" in seenByB })
            ConnectionManager.publish("/7", msg("a2"))
            ConnectionManager.publish("/8", msg("a3"))
            assertTrue(AppHarness.waitUntil { "/8 a3$id" in seenByB && "/7 a2$id" in seenByA })
            assertFalse("/7 a2$id" in seenByB)

            b.disconnectServer()
            // Checked with no wait, since the listener is told during disconnectServer itself.
            assertTrue(bDown)
            assertFalse(b.isConnectedServer())
        } finally {
            // Runs even when an assertion fails, so no listener or connection outlives the test;
            // in a passing run B is disconnected a second time here.
            ConnectionManager.removeMessageListener(onA)
            ConnectionManager.onClose()
            b.disconnectServer()
        }
        assertFalse(ConnectionManager.isConnected())
    }
}
