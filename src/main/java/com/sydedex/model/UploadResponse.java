/*
 * Answer to a file upload: data gives the URL of the stored file and of its thumbnail. Either is
 * null when the JSON omits it.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class UploadResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("thumbnail_url")
        private String thumbnailUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }
}
