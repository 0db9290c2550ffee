/*
 * A mutable record of one upload. It is created with name, size, path and muid, and then filled in
 * as the file is copied, compressed and sent. Gson writes every field, including the ones without
 * getters, so the JSON kept in the upload queue and sent in broadcasts carries the whole state.
 * The upload service removes queue entries by muid, so the muid should be unique per queued file.
 */
package com.sydedex.utils.fileUpload;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A file on its way to the server. Gson keeps it in the upload queue and in the upload broadcast.
 */
public class FileuploadModel {

    private String fileName;
    /**
     * Kept as text exactly as the constructor received it; fileSizeReadable holds a separate
     * display form.
     */
    private String fileSize;
    private String filePath;
    /**
     * When an upload finishes, every queued entry that shares this muid is removed together.
     */
    private String muid;
    private String fileSizeReadable;
    private String documentType;
    /** 10 for images, 11 for files and video. */
    private int messageType;
    /** Width and height of an image. */
    private ArrayList<Integer> dimns;
    private boolean isTicketAttachmentFile;
    private boolean isattachmentinbotresponce;
    private String uploadedUrl;

    public FileuploadModel(String fileName, String fileSize, String filePath, String muid) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.muid = muid;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * FileManager points this at its own copy once copying succeeds, so the upload sends the copy
     * and not the picked file.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMuid() {
        return muid;
    }

    public void setMuid(String muid) {
        this.muid = muid;
    }

    public String getFileSizeReadable() {
        return fileSizeReadable;
    }

    public void setFileSizeReadable(String fileSizeReadable) {
        this.fileSizeReadable = fileSizeReadable;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public ArrayList<Integer> getDimns() {
        return dimns;
    }

    /**
     * Compressor's listener receives this list as [width, height] after scaling.
     */
    public void setDimns(ArrayList<Integer> dimns) {
        this.dimns = dimns;
    }

    public boolean isTicketAttachmentFile() {
        return isTicketAttachmentFile;
    }

    public void setTicketAttachmentFile(boolean ticketAttachmentFile) {
        isTicketAttachmentFile = ticketAttachmentFile;
    }

    public boolean getIsattachmentinbotresponce() {
        return isattachmentinbotresponce;
    }

    public void setIsattachmentinbotresponce(boolean isattachmentinbotresponce) {
        this.isattachmentinbotresponce = isattachmentinbotresponce;
    }

    public void setUploadedUrl(String uploadedUrl) {
        this.uploadedUrl = uploadedUrl;
    }

    @Override
    public String toString() {
        // Produces the same JSON form used in the queue. Default Gson leaves out null fields, so a
        // model that was never uploaded has no uploadedUrl key.
        return new Gson().toJson(this);
    }
}
