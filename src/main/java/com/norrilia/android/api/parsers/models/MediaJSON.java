/*
 * Jackson binds one media item here; MediaParser hands it to the Media constructor, and MediasJSON
 * holds a list of them.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One media item (an attachment). accessURL downloads the file without authorization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaJSON {

    /**
     * The server's media id, the same kind of id listed in TaskJSON.medias.
     */
    @JsonProperty("id")
    String id;

    @JsonProperty("filename")
    String filename;

    /**
     * size is an int, so a missing size reads 0.
     */
    @JsonProperty("size")
    int size;

    @JsonProperty("caption")
    String caption;

    @JsonProperty("accessURL")
    String accessURL;

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public int getSize() {
        return size;
    }

    public String getCaption() {
        return caption;
    }

    public String getAccessURL() {
        return accessURL;
    }
}
