/*
 * Holds the answer to one task within a run, built empty for local use or from a server
 * RunTaskJSON. The JSON constructor copies the run's id and the server's task and owner ids. It
 * leaves taskId and contactId at 0, to be filled in from those external ids. status is not taken
 * from the JSON and stays 0.
 */
package com.norrilia.android.models;

import com.norrilia.android.api.parsers.models.RunTaskJSON;

import java.util.Date;

/**
 * The answer to one task in a run. id stays -1 until the row is stored. result is 0 for ok, -1
 * for not ok and -2 while unanswered.
 */
public class RunTask {

    /**
     * Default of result, so a new answer counts as unanswered until one is given.
     */
    private static final int RESULT_UNANSWERED = -2;

    private long id = -1;
    private long runId;
    private long taskId;
    private int status;
    private int result = RESULT_UNANSWERED;
    private long contactId;
    private String notes;
    private Date timestamp;
    private String extTaskId;
    private String extOwnerId;

    public RunTask() {
    }

    /**
     * Local task and contact ids are resolved later from the external ids.
     */
    public RunTask(Run run, RunTaskJSON json) {
        this.runId = run.getId();
        this.extTaskId = json.getTaskId();
        this.extOwnerId = json.getOwnerId();
        // A missing result keeps -2 instead of unboxing null, which would throw; a present one is
        // copied unchanged, so any number the server sends passes through.
        if (json.getResult() != null) {
            this.result = json.getResult();
        }
        this.notes = json.getNotes();
        this.timestamp = json.getTimestamp();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRunId() {
        return runId;
    }

    public void setRunId(long runId) {
        this.runId = runId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getExtTaskId() {
        return extTaskId;
    }

    public String getExtOwnerId() {
        return extOwnerId;
    }
}
