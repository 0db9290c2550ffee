/*
 * Checks the order ConversationSorter.sort gives in each mode. Ids null, 0 and -1 form the
 * default-channel group, each group runs newest first, and dates that do not parse count as
 * oldest, keeping their input order.
 */
package com.sydedex.utils

import com.google.gson.Gson
import com.sydedex.model.FuguConversation
import com.sydedex.model.SmartChatOrderConfig
import com.sydedex.model.SmartChatOrderConfig.Mode
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class ConversationSorterTest {
    private val serverDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** A conversation as the server sends it, its last message minutesAgo old (or the date text given). */
    private fun conv(id: Long?, minutesAgo: Long, date: String? = null) = Gson().fromJson(Gson().toJson(mapOf(
        "channel_id" to id, "channel_name" to "c$id",
        "date_time" to (date ?: serverDateFormat.format(Instant.now().minusSeconds(60 * minutesAgo))))), FuguConversation::class.java)

    /**
     * Fixes the mode and a 30-minute window, and maps the result to names so orders compare as
     * plain lists.
     */
    private fun sorted(list: List<FuguConversation>, m: Mode) = ConversationSorter.sort(list,
        object : SmartChatOrderConfig() {
            override fun getMode() = m
            override fun getMinutes() = 30L
        }).map { it.channelName }

    @Test
    fun modesGroupNewestFirstAndBadDatesCountAsOldest() {
        // Ages in minutes are c4 1, c7 10, c8 50 and c5 120; "yesterday" and "" do not parse, so
        // c6 and then c9 end the active group.
        val list = listOf(conv(5, 120), conv(0, 300), conv(6, 0, "yesterday"), conv(7, 10),
            conv(null, 20), conv(8, 50), conv(9, 0, ""), conv(4, 1))
        val defaults = listOf("cnull", "c0")
        val active = listOf("c4", "c7", "c8", "c5", "c6", "c9")
        assertEquals(defaults + active, sorted(list, Mode.DEFAULT_CHANNELS_FIRST))
        assertEquals(active + defaults, sorted(list, Mode.ACTIVE_CHATS_FIRST))

        // Active chats of the last 30 minutes, then older ones, after the default channels
        val timed = listOf(conv(3, 0, "2026-13-45"), conv(2, 35), conv(1, 25), conv(-1, 400))
        // c1 at 25 minutes falls inside the 30-minute window and c2 at 35 falls outside it; month
        // 13 does not parse, so c3 comes last.
        assertEquals(listOf("c-1", "c1", "c2", "c3"), sorted(timed, Mode.TIME_BASED))
    }
}
