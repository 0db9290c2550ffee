/*
 * Holds the announcements screen's title and empty-list text. CampaignActivity reads them through
 * HippoConfig.getCampaignBuilder and falls back to string resources when a value is null or empty.
 */
package com.sydedex;

/**
 * Settings of the announcements screen: its title and the text shown when there are none.
 */
public class MobileCampaignBuilder {

    private String notificationTitle;
    private String emptyNotificationText;

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getEmptyNotificationText() {
        return emptyNotificationText;
    }

    public static class Builder {
        private final MobileCampaignBuilder campaign = new MobileCampaignBuilder();

        public Builder setNotificationTitle(String notificationTitle) {
            campaign.notificationTitle = notificationTitle;
            return this;
        }

        public Builder setEmptyNotificationText(String emptyNotificationText) {
            campaign.emptyNotificationText = emptyNotificationText;
            return this;
        }

        /**
         * Returns the same instance every time; both fields may remain null.
         */
        public MobileCampaignBuilder build() {
            return campaign;
        }
    }
}
