package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One run (an inspection of a checklist) of the users/full reply. Dates come as the
 * "yyyy-MM-dd HH:mm:ss" local-time text the client sends in run.Add, or as epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunJSON {

    @JsonProperty("id")
    String id;

    @JsonProperty("checklistId")
    String checklistId;

    @JsonProperty("ownerId")
    String ownerId;

    @JsonProperty("openTasks")
    Boolean openTasks;

    Date start;

    Date end;

    @JsonProperty("tasks")
    List<RunTaskJSON> tasks;

    public String getId() {
        return id;
    }

    public String getChecklistId() {
        return checklistId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public Boolean getOpenTasks() {
        return openTasks;
    }

    public Date getStart() {
        return start;
    }

    @JsonProperty("start")
    public void setStart(Object start) {
        this.start = toDate(start);
    }

    public Date getEnd() {
        return end;
    }

    @JsonProperty("end")
    public void setEnd(Object end) {
        this.end = toDate(end);
    }

    public List<RunTaskJSON> getTasks() {
        return tasks;
    }

    /**
     * Epoch milliseconds or "yyyy-MM-dd HH:mm:ss" in the device's time zone, as RunDAO stores
     * it; anything else gives null.
     */
    static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) value);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
