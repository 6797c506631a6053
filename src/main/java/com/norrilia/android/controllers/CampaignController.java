/*
 * Fetches a page of campaigns by running the campaign List command and parsing its JSON result
 * with CampaignsParserJson.
 */
package com.norrilia.android.controllers;

import android.content.Context;

import com.norrilia.android.api.parsers.CampaignsParserJson;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Campaign;

import java.util.ArrayList;
import java.util.List;

public class CampaignController {

    public static int campaignsMaxChecklist = 0;
    public static int campaignsMaxTask = 0;

    private Context context;
    
    public CampaignController(Context context){
        this.context = context;

    }

    /**
     * Returns null when the command fails but an empty list when parsing fails, so callers can
     * tell a failed request from an unreadable reply. The keywords, start and max arguments are
     * handed to the command unchanged.
     */
    public List<Campaign> getCampaigns(String keywords, int start, int max){
        List<Campaign> result = null;
        boolean success;

        // Call command
        com.norrilia.android.api.commands.campaign.List cmd = new com.norrilia.android.api.commands.campaign.List(keywords, false, start, max);
        success = cmd.execute(context);
        if (!success) {
            return null;
        }

        // Parse campaigns
        CampaignsParserJson campaigns_parser = new CampaignsParserJson();
        try {
            result = campaigns_parser.parseCampaigns(cmd.getResult());
        } catch (Exception ex) {

            ChecklistLogger.exception("CampaignController.getCampaigns", ex);

            result = new ArrayList<Campaign>();
        }

        return result;
    }

}
