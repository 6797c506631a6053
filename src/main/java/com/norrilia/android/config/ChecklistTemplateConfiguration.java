package com.norrilia.android.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the <checklist-templates> tree. The root has no attributes; each <task> below it
 * keeps its raw attribute values (null when absent) and its subtasks in document order.
 * templates maps a language to comma-separated server template ids.
 */
public class ChecklistTemplateConfiguration {

    private String name;
    private String sync;
    private String notes;
    private String important;
    private String dueDateDays;
    private String status;

    private final List<ChecklistTemplateConfiguration> subTasks = new ArrayList<>();
    private final Map<String, String> templates = new HashMap<>();

    public ChecklistTemplateConfiguration() {
    }

    public ChecklistTemplateConfiguration(String name, String sync, String notes, String important, String dueDateDays, String status) {
        this.name = name;
        this.sync = sync;
        this.notes = notes;
        this.important = important;
        this.dueDateDays = dueDateDays;
        this.status = status;
    }

    public List<ChecklistTemplateConfiguration> getSubTasks() {
        return subTasks;
    }

    public Map<String, String> getTemplates() {
        return templates;
    }

    public String getName() {
        return name;
    }

    public String getSync() {
        return sync;
    }

    public String getNotes() {
        return notes;
    }

    public String getImportant() {
        return important;
    }

    public String getDueDateDays() {
        return dueDateDays;
    }

    public String getStatus() {
        return status;
    }
}
