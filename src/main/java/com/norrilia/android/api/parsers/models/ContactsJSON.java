/*
 * Jackson binds the contacts array of a users/full reply here; contacts stays null when absent,
 * which ContactsParserJson.parse treats as an empty list.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactsJSON {

    @JsonProperty("contacts")
    List<ContactJSON> contacts;

    public List<ContactJSON> getContacts() {
        return contacts;
    }
}
