/*
 * Jackson binds a reply's medias array here; medias stays null when the key is missing, unlike
 * TaskJSON.getMedias.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediasJSON {

    @JsonProperty("medias")
    List<MediaJSON> medias;

    public List<MediaJSON> getMedias() {
        return medias;
    }
}
