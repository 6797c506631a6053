/*
 * Holds one contact as read from JSON, either bound by Jackson from a reply or built from a change
 * payload's map through the second constructor. ContactsParserJson.parseContact then copies its
 * fields into a Contact model.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * A contact as the server sends it. status: -1 invalid, 0 active, 1 pending, 2 blocked; inviter
 * is true when the other person sent the invitation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactJSON {

    @JsonProperty("contactId")
    String contactId;

    @JsonProperty("accountId")
    String accountId;

    @JsonProperty("email")
    String email;

    @JsonProperty("name")
    String name;

    @JsonProperty("avatar")
    String avatar;

    /**
     * A missing status stays 0, which reads as active.
     */
    @JsonProperty("status")
    int status;

    @JsonProperty("inviter")
    boolean inviter;

    public ContactJSON() {
    }

    /**
     * Reads a contact from the generic map of a change payload.
     */
    @JsonCreator(mode = JsonCreator.Mode.DISABLED)
    public ContactJSON(Map<String, Object> map) {
        // A fresh ObjectMapper converts the map into a temporary instance so the same annotations
        // and unknown-field rule apply, and its fields are then copied here. A field added to the
        // class must also be copied below, or it keeps its default.
        ContactJSON other = new ObjectMapper().convertValue(map, ContactJSON.class);
        contactId = other.contactId;
        accountId = other.accountId;
        email = other.email;
        name = other.name;
        avatar = other.avatar;
        status = other.status;
        inviter = other.inviter;
    }

    public String getContactId() {
        return contactId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getStatus() {
        return status;
    }

    public boolean isInviter() {
        return inviter;
    }
}
