package com.norrilia.android.api.parsers;

import com.norrilia.android.models.Original;
import com.norrilia.android.models.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads public templates into Task trees that are only shown, never stored: a page of search
 * results, or one template with its tasks.
 */
public class TemplateParserJson extends JsonParser {

    private String json;

    public TemplateParserJson(String json) {
        this.json = json;
    }

    /**
     * {"templates":[...]} gives a folder Task whose subtasks are the templates found; each has
     * its slug as ext id.
     */
    public Task parseTemplates() throws Exception {
        Task folder = new Task();
        JSONArray templates = new JSONObject(json).getJSONArray("templates");
        for (int i = 0; i < templates.length(); i++) {
            JSONObject jTemplate = templates.getJSONObject(i);
            Task template = new Task();
            template.setExtId(getJsonOptString(jTemplate, "id"));
            template.setName(getJsonOptString(jTemplate, "name"));
            template.setUrl(getJsonOptString(jTemplate, "url"));
            template.setPicture(getJsonOptString(jTemplate, "picture"));
            template.setPublicUsersCount(jTemplate.optInt("publicUsersCount"));
            template.setPublicTasksCount(jTemplate.optInt("publicTasksCount"));
            template.setMobileFriendly(jTemplate.optBoolean("mobileFriendly"));
            template.setPosition(i);
            folder.getSubTasks().add(template);
        }
        return folder;
    }

    /**
     * One template tree. Its url is kept as the Original's template url, which customizing by
     * url sends back.
     */
    public Task parseTemplate() throws Exception {
        JSONObject jTemplate = new JSONObject(json);
        Task template = parseTask(jTemplate);
        template.setUrl(getJsonOptString(jTemplate, "url"));
        template.setPicture(getJsonOptString(jTemplate, "picture"));
        Original original = new Original();
        original.setTemplateUrl(template.getUrl());
        template.setOriginal(original);
        return template;
    }

    private Task parseTask(JSONObject jTask) throws Exception {
        Task task = new Task();
        task.setExtId(getJsonOptString(jTask, "id"));
        task.setName(getJsonOptString(jTask, "name"));
        task.setNotes(getJsonOptString(jTask, "notes"));
        task.setPosition(jTask.optInt("position"));
        JSONObject subTaskParent = jTask.optJSONObject("tasks");
        JSONArray subTasks = subTaskParent == null ? null : subTaskParent.optJSONArray("tasks");
        if (subTasks != null) {
            for (int i = 0; i < subTasks.length(); i++) {
                task.getSubTasks().add(parseTask(subTasks.getJSONObject(i)));
            }
        }
        task.setSubtasksCount(task.getSubTasks().size());
        return task;
    }
}
