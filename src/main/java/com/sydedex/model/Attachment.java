/*
 * One ticket attachment that Gson maps to and from JSON by name, path and type. The setters let
 * the device fill these fields itself.
 */
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class Attachment {

    @SerializedName("name")
    private String name;

    // The uploaded file's URL
    @SerializedName("path")
    private String path;

    // MIME type
    @SerializedName("type")
    private String type;

    // Marks the "add" tile of the ticket's attachment grid; never sent
    private transient boolean showAddBtn;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getShowAddBtn() {
        return showAddBtn;
    }

    /**
     * Being transient, this flag is skipped by Gson in both directions, so an attachment read from
     * JSON always starts with it false.
     */
    public void setShowAddBtn(boolean showAddBtn) {
        this.showAddBtn = showAddBtn;
    }
}
