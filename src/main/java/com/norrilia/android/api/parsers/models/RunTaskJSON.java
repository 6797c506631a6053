/*
 * Jackson binds one task result inside a run here; RunJSON.getTasks returns a list of these.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The result of one task in a run: 0 ok, -1 not ok, null unanswered, plus notes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunTaskJSON {

    @JsonProperty("taskId")
    String taskId;

    @JsonProperty("ownerId")
    String ownerId;

    /**
     * Integer rather than int, so an unanswered task stays null instead of reading 0, which would
     * mean ok.
     */
    @JsonProperty("result")
    Integer result;

    @JsonProperty("notes")
    String notes;

    Date timestamp;

    public String getTaskId() {
        return taskId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public Integer getResult() {
        return result;
    }

    public String getNotes() {
        return notes;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Bound through this setter so RunJSON.toDate accepts epoch milliseconds or the local date
     * text; any other form leaves timestamp null.
     */
    @JsonProperty("timestamp")
    public void setTimestamp(Object timestamp) {
        this.timestamp = RunJSON.toDate(timestamp);
    }
}
