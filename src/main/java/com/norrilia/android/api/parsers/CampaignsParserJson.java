/*
 * Parses a JSON string with Jackson into CampaignsJSON and returns its results list as Campaign
 * objects. Any exception during parsing leaves campaigns unset, so the method returns null instead
 * of throwing.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.CampaignsJSON;
import com.norrilia.android.models.Campaign;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class CampaignsParserJson extends JsonParser {


    public List<Campaign> parseCampaigns(String data) throws Exception {

        List<Campaign> campaigns = null;

        try {

            // A new ObjectMapper is built on each call, so no mapper state carries over between
            // calls.
            ObjectMapper mapper = new ObjectMapper();

            CampaignsJSON jCampaigns = mapper.readValue(data, CampaignsJSON.class);

            campaigns = jCampaigns.getResults();

        } catch (Exception e) {
        }
        return campaigns;
    }
}
