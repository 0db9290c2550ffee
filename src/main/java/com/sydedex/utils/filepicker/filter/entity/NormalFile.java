/*
 * A picked file that carries, besides the base fields, the content Uri text it came from, and
 * rebuilds itself from a Parcel through CREATOR.
 */
package com.sydedex.utils.filepicker.filter.entity;

import android.os.Parcel;

public class NormalFile extends BaseFile {

    /** The content Uri (as text) the file was picked from; may be empty. */
    private String uri;

    public NormalFile() {
    }

    /**
     * The uri is read after the base fields because writeToParcel appends it after them.
     */
    private NormalFile(Parcel in) {
        super(in);
        uri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(uri);
    }

    public static final Creator<NormalFile> CREATOR = new Creator<NormalFile>() {
        public NormalFile createFromParcel(Parcel in) {
            return new NormalFile(in);
        }

        public NormalFile[] newArray(int size) {
            return new NormalFile[size];
        }
    };

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
