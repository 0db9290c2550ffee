/*
 * Carries the attributes of a chat channel that HippoConfig.openChatByUniqueId sends to the
 * server. Builder fills one instance and build() returns that same object. Later setter calls on
 * the builder therefore change attributes already built, and every build() hands back the same
 * instance. In the request, null strings and lists are left out, while the three flags are always
 * sent and default to false.
 */
package com.sydedex;

import java.util.List;

/**
 * A chat channel keyed by transaction id and user unique key, with what the server needs to create
 * it.
 */
public class ChatByUniqueIdAttributes {

    private String transactionId;
    private String userUniqueKey;
    private String channelName;
    /**
     * The elements may be of any type and are sent as they are.
     */
    private List<?> groupingTags;
    private List<String> otherUserUniqueKeys;
    private List<String> tags;
    private boolean insertBotId;
    private boolean skipBot;
    private boolean singleChannelTransactionId;

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserUniqueKey() {
        return userUniqueKey;
    }

    public String getChannelName() {
        return channelName;
    }

    public List<?> getGroupingTags() {
        return groupingTags;
    }

    public List<String> getOtherUserUniqueKeys() {
        return otherUserUniqueKeys;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean isInsertBotId() {
        return insertBotId;
    }

    public boolean isSkipBot() {
        return skipBot;
    }

    public boolean isSingleChannelTransactionId() {
        return singleChannelTransactionId;
    }

    public static class Builder {
        private final ChatByUniqueIdAttributes attributes = new ChatByUniqueIdAttributes();

        public Builder setTransactionId(String transactionId) {
            attributes.transactionId = transactionId;
            return this;
        }

        public Builder setUserUniqueKey(String userUniqueKey) {
            attributes.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder setChannelName(String channelName) {
            attributes.channelName = channelName;
            return this;
        }

        public Builder setGroupingTags(List<?> groupingTags) {
            attributes.groupingTags = groupingTags;
            return this;
        }

        public Builder setOtherUserUniqueKeys(List<String> otherUserUniqueKeys) {
            attributes.otherUserUniqueKeys = otherUserUniqueKeys;
            return this;
        }

        public Builder setTags(List<String> tags) {
            attributes.tags = tags;
            return this;
        }

        public Builder setInsertBotId(boolean insertBotId) {
            attributes.insertBotId = insertBotId;
            return this;
        }

        /**
         * Unlike the other setters, this one has no "set" prefix.
         */
        public Builder skipBot(boolean skipBot) {
            attributes.skipBot = skipBot;
            return this;
        }

        // One channel per transaction id
        public Builder setSingleChannelTransactionId(boolean singleChannelTransactionId) {
            attributes.singleChannelTransactionId = singleChannelTransactionId;
            return this;
        }

        /**
         * Nothing is checked or required. An untouched builder yields null fields and false flags.
         */
        public ChatByUniqueIdAttributes build() {
            return attributes;
        }
    }
}
