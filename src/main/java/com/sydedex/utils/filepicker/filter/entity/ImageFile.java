/*
 * An image attachment that adds a destination path and a muid to the base fields, and recreates
 * itself from a Parcel through CREATOR.
 */
package com.sydedex.utils.filepicker.filter.entity;

import android.os.Parcel;

public class ImageFile extends BaseFile {

    private String destinationPath;
    private String muid;

    public ImageFile() {
    }

    /**
     * Base fields are read first, then destinationPath and muid, matching the write order in
     * writeToParcel; swapping either side would shift every later value.
     */
    private ImageFile(Parcel in) {
        super(in);
        destinationPath = in.readString();
        muid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(destinationPath);
        dest.writeString(muid);
    }

    public static final Creator<ImageFile> CREATOR = new Creator<ImageFile>() {
        public ImageFile createFromParcel(Parcel in) {
            return new ImageFile(in);
        }

        public ImageFile[] newArray(int size) {
            return new ImageFile[size];
        }
    };

    public String getDestinationPath() {
        return destinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public String getMuid() {
        return muid;
    }

    public void setMuid(String muid) {
        this.muid = muid;
    }
}
