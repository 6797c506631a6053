/*
 * Holds one task as read from server JSON, built either by Jackson from a reply or from a change
 * payload's generic map through the map constructor. Children nest through the Subtasks wrapper,
 * and each child is itself a TaskJSON, so a whole tree binds in one pass. Walking the tree means
 * checking getSubTasks() and its getTasks() for null, since a task without a "tasks" object leaves
 * both unset.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One task as the server sends it, with its children under "tasks":{"tasks":[...]}. Unknown
 * fields are ignored; missing numbers read as 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskJSON {

    @JsonProperty("id")
    String id;

    @JsonProperty("name")
    String name;

    @JsonProperty("status")
    int status;

    @JsonProperty("importance")
    int importance;

    @JsonProperty("position")
    int position;

    @JsonProperty("notes")
    String notes;

    /**
     * Both due fields stay as the server's text; nothing here parses them.
     */
    @JsonProperty("dueDate")
    String dueDate;

    @JsonProperty("dueDateTime")
    String dueDateTime;

    @JsonProperty("reminderType")
    String reminderType;

    @JsonProperty("reminderWhen")
    String reminderWhen;

    /**
     * Read as sent and never checked against the size of the children list bound under tasks.
     */
    @JsonProperty("subTasksCount")
    int subTasksCount;

    @JsonProperty("medias")
    List<String> medias;

    @JsonProperty("ownerId")
    String ownerId;

    /**
     * Comma-separated ext contact ids.
     */
    @JsonProperty("sharedContacts")
    String sharedContacts;

    /**
     * Comma-separated ext account ids.
     */
    @JsonProperty("sharedAccounts")
    String sharedAccounts;

    @JsonProperty("assignedTo")
    String assignedTo;

    @JsonProperty("qType")
    String qType;

    @JsonProperty("teamId")
    String teamId;

    @JsonProperty("qMeta")
    String qMeta;

    @JsonProperty("aNotes")
    String aNotes;

    @JsonProperty("aValue")
    String aValue;

    @JsonProperty("responder")
    String responder;

    /**
     * Bound by the ObjectMapper's own date handling, not by RunJSON.toDate, so it does not take
     * the local date text that run dates use.
     */
    @JsonProperty("answered")
    Date answered;

    /**
     * The "tasks" key holds an object, not an array; that object's own "tasks" array carries the
     * children.
     */
    @JsonProperty("tasks")
    Subtasks subTasks;

    public TaskJSON() {
    }

    /**
     * Reads a task from the generic map of a change payload.
     */
    @JsonCreator(mode = JsonCreator.Mode.DISABLED)
    public TaskJSON(Map<String, Object> map) {
        // A fresh ObjectMapper converts the map into a temporary TaskJSON so the same annotations
        // and unknown-field rule apply, nested child maps included, then each field is copied
        // over. A field added to the class must also be copied here, or tasks read from change
        // payloads keep its default.
        TaskJSON other = new ObjectMapper().convertValue(map, TaskJSON.class);
        id = other.id;
        name = other.name;
        status = other.status;
        importance = other.importance;
        position = other.position;
        notes = other.notes;
        dueDate = other.dueDate;
        dueDateTime = other.dueDateTime;
        reminderType = other.reminderType;
        reminderWhen = other.reminderWhen;
        subTasksCount = other.subTasksCount;
        medias = other.medias;
        ownerId = other.ownerId;
        sharedContacts = other.sharedContacts;
        sharedAccounts = other.sharedAccounts;
        assignedTo = other.assignedTo;
        qType = other.qType;
        teamId = other.teamId;
        qMeta = other.qMeta;
        aNotes = other.aNotes;
        aValue = other.aValue;
        responder = other.responder;
        answered = other.answered;
        subTasks = other.subTasks;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public int getImportance() {
        return importance;
    }

    public int getPosition() {
        return position;
    }

    public String getNotes() {
        return notes;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getDueDateTime() {
        return dueDateTime;
    }

    public String getReminderType() {
        return reminderType;
    }

    public String getReminderWhen() {
        return reminderWhen;
    }

    public int getSubTasksCount() {
        return subTasksCount;
    }

    /**
     * Never null, so it can be handed to Task.setMediaIds as is.
     */
    public List<String> getMedias() {
        // When medias is missing, each call returns a new empty list, so adding to it does not
        // change this object.
        return medias == null ? new ArrayList<String>() : medias;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getSharedContacts() {
        return sharedContacts;
    }

    public String getSharedAccounts() {
        return sharedAccounts;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public String getQType() {
        return qType;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getQMeta() {
        return qMeta;
    }

    public String getANotes() {
        return aNotes;
    }

    public String getAValue() {
        return aValue;
    }

    public String getResponder() {
        return responder;
    }

    public Date getAnswered() {
        return answered;
    }

    public Subtasks getSubTasks() {
        return subTasks;
    }

    @Override
    public String toString() {
        // Only id, name and position appear; notes and children are left out.
        return "TaskJSON{id=" + id + ", name=" + name + ", position=" + position + "}";
    }

    /**
     * The "tasks" object that holds a task's children.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Subtasks {

        /**
         * Null when the "tasks" object has no "tasks" array.
         */
        @JsonProperty("tasks")
        List<TaskJSON> tasks;

        public List<TaskJSON> getTasks() {
            return tasks;
        }
    }
}
