/*
 * A picked video with only the base name, path and size; CREATOR lets it travel in a Parcel,
 * relying on the base write and read.
 */
package com.sydedex.utils.filepicker.filter.entity;

import android.os.Parcel;

public class VideoFile extends BaseFile {

    public VideoFile() {
    }

    private VideoFile(Parcel in) {
        super(in);
    }

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
