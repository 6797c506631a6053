/*
 * Holds the top of a sync response as Jackson binds it: the subscriber id and epoch, plus one
 * model per section for the user, tasks, contacts, medias and runs. Any section missing from the
 * JSON stays null, so callers must check each getter before use.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys other than the seven mapped ones are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseJSON {

    @JsonProperty("subscriberId")
    String subscriberId;

    @JsonProperty("epoch")
    Long epoch;

    @JsonProperty("user")
    UserJSON user;

    @JsonProperty("tasks")
    TasksJSON tasks;

    @JsonProperty("contacts")
    ContactsJSON contacts;

    @JsonProperty("medias")
    MediasJSON medias;

    /**
     * RunsJSON keeps its list under its own "runs" property, so this section reads as "runs":
     * {"runs": [...]}.
     */
    @JsonProperty("runs")
    RunsJSON runs;

    public TasksJSON getTasks() {
        return tasks;
    }

    public void setTasks(TasksJSON tasks) {
        this.tasks = tasks;
    }

    public UserJSON getUser() {
        return user;
    }

    public void setUser(UserJSON user) {
        this.user = user;
    }

    public ContactsJSON getContacts() {
        return contacts;
    }

    public void setContacts(ContactsJSON contacts) {
        this.contacts = contacts;
    }

    public MediasJSON getMedias() {
        return medias;
    }

    public void setMedias(MediasJSON medias) {
        this.medias = medias;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public Long getEpoch() {
        return epoch;
    }

    public void setEpoch(Long epoch) {
        this.epoch = epoch;
    }

    public RunsJSON getRuns() {
        return runs;
    }

    public void setRuns(RunsJSON runs) {
        this.runs = runs;
    }
}
