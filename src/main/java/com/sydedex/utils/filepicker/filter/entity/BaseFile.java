/*
 * Holds the name, path and byte size common to picked files and writes them to a Parcel;
 * subclasses append their own fields after these three and read them back in the same order
 * through their Parcel constructors.
 */
package com.sydedex.utils.filepicker.filter.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What every picked file has: name, path and size in bytes.
 */
public abstract class BaseFile implements Parcelable {

    private String name;
    private String path;
    private long size;

    BaseFile() {
    }

    /**
     * Reads in the order writeToParcel writes: name, path, then size.
     */
    BaseFile(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
