/*
 * Orders conversations for display by splitting them into default channels (no positive channel
 * id) and active chats, sorting each group newest first, and joining the groups in the order the
 * config's mode names. In TIME_BASED mode, default channels come first, then active chats whose
 * latest message falls within the configured minutes, then the rest. Missing or unparseable dates
 * count as the epoch, so those conversations sort to the end of their group.
 */
package com.sydedex.utils;

import com.sydedex.model.FuguConversation;
import com.sydedex.model.SmartChatOrderConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConversationSorter {

    public static List<FuguConversation> sort(
            List<FuguConversation> original,
            SmartChatOrderConfig config) {

        List<FuguConversation> defaultChannels = new ArrayList<>();
        List<FuguConversation> activeChats = new ArrayList<>();

        for (FuguConversation c : original) {
            if (isDefault(c)) {
                defaultChannels.add(c);
            } else {
                activeChats.add(c);
            }
        }

        // Always sort internally by latest message
        sortByDate(defaultChannels);
        sortByDate(activeChats);

        List<FuguConversation> finalList = new ArrayList<>();

        switch (config.getMode()) {

            case DEFAULT_CHANNELS_FIRST:
                finalList.addAll(defaultChannels);
                finalList.addAll(activeChats);
                break;

            case ACTIVE_CHATS_FIRST:
                finalList.addAll(activeChats);
                finalList.addAll(defaultChannels);
                break;

            case TIME_BASED:
                long minutes = config.getMinutes();
                // minutes is a long, so the product is computed in long arithmetic; for example,
                // 30 minutes gives a cutoff 1,800,000 ms before now.
                long timeLimit = System.currentTimeMillis() - (minutes * 60 * 1000);

                List<FuguConversation> recent = new ArrayList<>();
                List<FuguConversation> older = new ArrayList<>();

                for (FuguConversation c : activeChats) {
                    long msgTime = parseDate(c.getDateTime()).getTime();
                    // The cutoff is inclusive, and because activeChats is already sorted, recent
                    // and older each keep newest-first order.
                    if (msgTime >= timeLimit) {
                        recent.add(c);
                    } else {
                        older.add(c);
                    }
                }

                finalList.addAll(defaultChannels);
                finalList.addAll(recent);
                finalList.addAll(older);
                break;
        }

        return finalList;
    }

    private static boolean isDefault(FuguConversation c) {
        // getChannelId returns a boxed value, so null is tested before the comparison; a null,
        // zero or negative id marks a default channel.
        return c.getChannelId() == null || c.getChannelId() <= 0;
    }

    private static void sortByDate(List<FuguConversation> list) {
        Collections.sort(list, new Comparator<FuguConversation>() {
            @Override
            public int compare(FuguConversation a, FuguConversation b) {
                // Comparing b to a reverses natural date order, giving newest first; each
                // comparison parses both strings again.
                return parseDate(b.getDateTime())
                        .compareTo(parseDate(a.getDateTime()));
            }
        });
    }

    private static Date parseDate(String dateTime) {
        try {
            if (dateTime == null || dateTime.isEmpty()) return new Date(0);

            // A new formatter is created per call because SimpleDateFormat is not thread-safe. The
            // trailing Z marks UTC, so the time is read in UTC.
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(dateTime);
        } catch (ParseException e) {
            // A malformed string maps to the epoch, the same as a missing one, so bad data sorts
            // last instead of throwing.
            return new Date(0);
        }
    }
}
