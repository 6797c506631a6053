/*
 * Jackson binds each suggestion object to this holder, keeping only its name and skipping every
 * other field.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One suggestion of tasks/autocomplete.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoCompleteJSON {

    @JsonProperty("name")
    String name;

    public String getName() {
        return name;
    }
}
