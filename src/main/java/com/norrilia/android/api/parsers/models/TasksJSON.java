/*
 * Binds the tasks section of a sync response: four task counters and the list of tasks, with each
 * element parsed as a TaskJSON. The counters carry no annotation and are found through their
 * getter and setter names, so their JSON keys must match those names exactly.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TasksJSON {
    /**
     * Boxed, so a counter absent from the JSON stays null rather than reading as zero.
     */
    Integer dueBackwardTasks;
    Integer dueForwardTasks;
    Integer importantTasks;
    Integer openTasks;

    @JsonProperty("tasks")
    List<TaskJSON> tasks;

    public Integer getDueBackwardTasks() {
        return dueBackwardTasks;
    }

    public void setDueBackwardTasks(Integer dueBackwardTasks) {
        this.dueBackwardTasks = dueBackwardTasks;
    }

    public Integer getDueForwardTasks() {
        return dueForwardTasks;
    }

    public void setDueForwardTasks(Integer dueForwardTasks) {
        this.dueForwardTasks = dueForwardTasks;
    }

    public Integer getImportantTasks() {
        return importantTasks;
    }

    public void setImportantTasks(Integer importantTasks) {
        this.importantTasks = importantTasks;
    }

    public Integer getOpenTasks() {
        return openTasks;
    }

    public void setOpenTasks(Integer openTasks) {
        this.openTasks = openTasks;
    }

    public List<TaskJSON> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskJSON> tasks) {
        this.tasks = tasks;
    }

    /**
     * Prints the whole task list through each element's own toString, so the output grows with the
     * number of tasks.
     */
    @Override
    public String toString() {
        return "TasksJSON{" +
                "dueBackwardTasks=" + dueBackwardTasks +
                ", dueForwardTasks=" + dueForwardTasks +
                ", importantTasks=" + importantTasks +
                ", openTasks=" + openTasks +
                ", tasks=" + tasks +
                '}';
    }
}
