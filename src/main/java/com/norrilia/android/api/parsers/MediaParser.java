package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.MediaJSON;
import com.norrilia.android.models.Media;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads one media item (the media/upload and media/{id} replies).
 */
public class MediaParser extends JsonParser {

    /**
     * Throws when the body is not a media item.
     */
    public Media parseMedia(String json) throws Exception {
        MediaJSON jMedia = new ObjectMapper().readValue(json, MediaJSON.class);
        return new Media(jMedia);
    }
}
