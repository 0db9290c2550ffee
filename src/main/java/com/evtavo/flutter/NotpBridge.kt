/*
 * Keeps one raw JSON payload and an id in shared preferences so it can be picked up later. persist
 * overwrites any earlier payload and returns a new random UUID. consume reads both without
 * removing them, and ack clears both.
 */
package com.evtavo.flutter

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

object NotpBridge {
    private const val PREFS = "notp_bridge_prefs"
    private const val KEY_PAYLOAD = "pending_raw_payload"
    private const val KEY_ID = "pending_payload_id"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun persist(context: Context, rawJson: String): String {
        val id = UUID.randomUUID().toString()
        prefs(context).edit()
            .putString(KEY_PAYLOAD, rawJson)
            .putString(KEY_ID, id)
            .apply()
        return id
    }

    fun consume(context: Context): Pair<String, String>? {
        val p = prefs(context)
        val payload = p.getString(KEY_PAYLOAD, null) ?: return null
        val id = p.getString(KEY_ID, null) ?: return null
        return payload to id
    }

    fun ack(context: Context, id: String) {
        val p = prefs(context)
        // Clearing only on a matching id keeps a payload persisted after consume from being erased
        // by an older ack.
        if (p.getString(KEY_ID, null) == id) {
            p.edit().remove(KEY_PAYLOAD).remove(KEY_ID).apply()
        }
    }
}
