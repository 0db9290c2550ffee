/*
 * Declares the abstract contract for a socket client: listener setup, connecting and
 * disconnecting, channel subscriptions, publishing JSON data, a language update and two state
 * checks.
 */
package faye

import org.json.JSONObject

abstract class BaseSocketClient {

    abstract fun setmConnectionListener(mConnectionListener: FayeClientListener?)

    abstract fun setAgentListener(listener: FayeAgentListener?)

    abstract fun connectServer()

    abstract fun subscribeChannel(channel: String)

    abstract fun unsubscribeChannel(channel: String)

    abstract fun publish(channel: String, data: JSONObject, hasEncript: Boolean)

    abstract fun disconnectServer()

    abstract fun unsubscribeAll()

    abstract fun updateLang(lang: String)

    abstract fun isOpened(): Boolean

    abstract fun isConnectedServer(): Boolean
}
