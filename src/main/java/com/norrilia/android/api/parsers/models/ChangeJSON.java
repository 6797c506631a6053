/*
 * Binds one change record from JSON with Jackson. The object type, object id, method and epoch are
 * plain fields, and every other detail sits in the untyped payload map. Each typed getter reads
 * one named payload key and casts it, so they all need a non-null payload. getContact and getFull
 * wrap a nested map in ContactJSON or TaskJSON. Getters returning int unbox the value, so a
 * missing key throws NullPointerException, while the Integer and Boolean getters hand null back.
 * Because getPayload is the any-getter, serializing writes the payload entries as top-level
 * properties.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Unknown top-level keys are dropped on read, so a change carrying extra fields still parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeJSON {

    @JsonProperty("objType")
    String objType;

    @JsonProperty("objId")
    String objId;

    @JsonProperty("method")
    String method;

    @JsonProperty("epoch")
    Long epoch;

    /**
     * Jackson fills this with plain types: objects become maps, arrays become lists, and whole
     * numbers become Integer when they fit in int and Long otherwise. The casts below depend on
     * this.
     */
    @JsonProperty("payload")
    Map<String, Object> payload;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Long getEpoch() {
        return epoch;
    }

    public void setEpoch(Long epoch) {
        this.epoch = epoch;
    }

    @JsonAnyGetter
    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getName() {
        String value = (String) payload.get("name");
        return value;
    }

    public int getPosition() {
        // Unboxed on return. A payload without "position" throws NullPointerException here, and a
        // value beyond the int range arrives as Long and fails the cast with ClassCastException.
        Integer value = (Integer) payload.get("position");
        return value;
    }

    public String getParentId() {
        String value = (String) payload.get("parentId");
        return value;
    }

    public int getTo() {
        Integer value = (Integer) payload.get("to");
        return value;
    }

    public int getImportance() {
        Integer value = (Integer) payload.get("importance");
        return value;
    }

    public String getNotes() {
        String value = (String) payload.get("notes");
        return value;
    }

    public String getToParentId() {
        String value = (String) payload.get("toParentId");
        return value;
    }

    public int getToPosition() {
        // Same as the other int getters, but the unboxing happens in the assignment rather than on
        // return.
        int value = (Integer) payload.get("toPosition");
        return value;
    }

    public String getDate() {
        String value = (String) payload.get("date");
        return value;
    }

    public String getTime() {
        String value = (String) payload.get("time");
        return value;
    }

    public String getReminderValue() {
        String value = (String) payload.get("reminderValue");
        return value;
    }

    public String getReminderTerm() {
        String value = (String) payload.get("reminderTerm");
        return value;
    }

    public String getType() {
        String value = (String) payload.get("type");
        return value;
    }

    public String getWhen() {
        String value = (String) payload.get("when");
        return value;
    }

    public String getContactId() {
        String value = (String) payload.get("contactId");
        return value;
    }

    public List<String> getIds() {
        // Unchecked cast: the elements are not checked, so a non-string id only fails later where
        // it is read as a String.
        List<String> value = (List<String>) payload.get("ids");
        return value;
    }

    public String getField() {
        String value = (String) payload.get("field");
        return value;
    }

    public String getValue() {
        String value = (String) payload.get("value");
        return value;
    }

    public ContactJSON getContact() {
        // The nested contact object arrives as a map and is passed as-is to ContactJSON's map
        // constructor; a missing key passes null.
        ContactJSON value = new ContactJSON((Map<String, Object>) payload.get("contact"));
        return value;
    }

    public String getAccountId() {
        String value = (String) payload.get("accountId");
        return value;
    }

    public String getChecklistId() {
        String value = (String) payload.get("checklistId");
        return value;
    }

    public int getStatus() {
        Integer value = (Integer) payload.get("status");
        return value;
    }

    public String getStart() {
        String value = (String) payload.get("start");
        return value;
    }

    public String getOwnerId() {
        String value = (String) payload.get("ownerId");
        return value;
    }

    public Boolean getOpenTasks() {
        Boolean value = (Boolean) payload.get("openTasks");
        return value;
    }

    public String getTimestamp() {
        String value = (String) payload.get("timestamp");
        return value;
    }

    public String getTaskId() {
        String value = (String) payload.get("taskId");
        return value;
    }

    /**
     * Unlike getStatus, the boxed return type lets a missing "result" come back as null instead of
     * throwing.
     */
    public Integer getResult() {
        Integer value = (Integer) payload.get("result");
        return value;
    }

    public String getEnd() {
        String value = (String) payload.get("end");
        return value;
    }

    public String getAnswer() {
        String value = (String) payload.get("answer");
        return value;
    }

    public String getANotes() {
        // Reads the all-lowercase key "anotes".
        String value = (String) payload.get("anotes");
        return value;
    }

    public TaskJSON getFull() {
        // Builds a new TaskJSON from the nested "task" map on every call, so repeated calls give
        // separate objects.
        Map<String, Object> value = (Map<String, Object>) payload.get("task");
        return new TaskJSON(value);
    }

    @Override
    public String toString() {
        return "ChangeJSON{" +
                "objType='" + objType + '\'' +
                ", objId='" + objId + '\'' +
                ", method='" + method + '\'' +
                ", epoch=" + epoch +
                ", payload=" + payload +
                '}';
    }
}
