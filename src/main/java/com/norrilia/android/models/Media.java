/*
 * Holds one attachment's metadata, filled field by field through the setters or from a server
 * MediaJSON. The JSON constructor sets the server id, file name, size, caption and access URL. It
 * leaves id at 0 and localPath null until the file is saved and the row is stored.
 */
package com.norrilia.android.models;

import com.norrilia.android.api.parsers.models.MediaJSON;

import java.io.Serializable;

/**
 * An attachment. id is the local row id (0 until stored), extId the server id. The access URL
 * and caption come from the server and are not stored locally.
 */
public class Media implements Serializable {

    private long id;
    private String extId;
    private String filename;
    private int size;
    /**
     * Path of the file on the device; null until one is set.
     */
    private String localPath;
    private String caption;
    private String accessURL;

    public Media() {
    }

    public Media(MediaJSON json) {
        this.extId = json.getId();
        this.filename = json.getFilename();
        this.size = json.getSize();
        this.caption = json.getCaption();
        this.accessURL = json.getAccessURL();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAccessURL() {
        return accessURL;
    }

    @Override
    public String toString() {
        // Only id, extId, filename, size and localPath appear here; caption and access URL are
        // left out.
        return "Media:" + id + ":" + extId + ":" + filename + ":" + size + ":" + localPath;
    }
}
