package com.norrilia.android.models;

/**
 * One row of a run's result list. result 0 is ok, -1 not ok, anything else unanswered.
 */
public class RunTaskResult {

    private String name;
    private int result;
    private String notes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
