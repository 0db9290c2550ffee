package faye

/** Channel messages for the agent side; msg is the data as JSON text. */
interface FayeAgentListener {
    fun onReceivedMessage(channel: String, msg: String)
}
