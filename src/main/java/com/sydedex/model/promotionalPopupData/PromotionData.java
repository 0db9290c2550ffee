/*
 * Gson model of promotions: a list of items, each with a channel id, image URL, title, description
 * and buttons. Each button pairs a title with a URL.
 */
package com.sydedex.model.promotionalPopupData;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Promotions shown by PromotionalDialog, one page each.
 */
public class PromotionData {
    /**
     * Starts as an empty list, so getData is not null when the JSON has no data key. An explicit
     * "data": null in the JSON still leaves it null, because Gson overwrites the field.
     */
    @SerializedName("data")
    private List<Item> data = new ArrayList<>();

    public List<Item> getData() {
        return data;
    }

    public static class Item {
        @SerializedName("channel_id")
        private Long channelId;
        @SerializedName("image_url")
        private String imageUrl;
        @SerializedName("title")
        private String title;
        @SerializedName("description")
        private String description;
        /**
         * Same rule for buttons: an item without a buttons key keeps an empty list.
         */
        @SerializedName("buttons")
        private List<ItemButton> buttons = new ArrayList<>();

        public Long getChannelId() {
            return channelId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public List<ItemButton> getButtons() {
            return buttons;
        }
    }

    public static class ItemButton {
        @SerializedName("title")
        private String title;
        @SerializedName("url")
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
