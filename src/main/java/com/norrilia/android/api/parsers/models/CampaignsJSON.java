/*
 * Jackson binds the wizard list reply here, reading each element of results directly as a
 * Campaign; results stays null when the key is absent.
 */
package com.norrilia.android.api.parsers.models;

import com.norrilia.android.models.Campaign;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The wizard/list reply: {"results":[campaign, ...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignsJSON {

    @JsonProperty("results")
    List<Campaign> results;

    public List<Campaign> getResults() {
        return results;
    }
}
