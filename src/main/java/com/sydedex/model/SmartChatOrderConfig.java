package com.sydedex.model;

/**
 * How ConversationSorter orders the conversation list; minutes is the TIME_BASED window.
 */
public class SmartChatOrderConfig {

    public enum Mode {
        DEFAULT_CHANNELS_FIRST,
        ACTIVE_CHATS_FIRST,
        TIME_BASED
    }

    private final Mode mode = Mode.DEFAULT_CHANNELS_FIRST;
    private final long minutes = 30;

    public Mode getMode() {
        return mode;
    }

    public long getMinutes() {
        return minutes;
    }
}
