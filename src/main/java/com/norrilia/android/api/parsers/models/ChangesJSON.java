package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the users/latest feed: the changes after the requested epoch, oldest first, the
 * epoch the page reaches, and whether more pages follow.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangesJSON {

    @JsonProperty("epoch")
    Long epoch;

    @JsonProperty("hasMore")
    boolean hasMore;

    @JsonProperty("changes")
    List<ChangeJSON> changes = new ArrayList<ChangeJSON>();

    public Long getEpoch() {
        return epoch;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public List<ChangeJSON> getChanges() {
        return changes;
    }
}
