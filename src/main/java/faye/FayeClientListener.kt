package faye

/** Connection state and channel messages of a socket client; msg is the data as JSON text. */
interface FayeClientListener {
    fun onConnectedServer()

    fun onDisconnectedServer()

    fun onReceivedMessage(channel: String, msg: String)
}
