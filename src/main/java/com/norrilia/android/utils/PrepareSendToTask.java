package com.norrilia.android.utils;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.SendToTask;
import com.norrilia.android.models.Task;

/**
 * Builds the text with which a task is shared: its name as the subject, and as the body its name
 * and notes followed by every open or completed subtask, indented by level and marked [ ] or [x].
 * It reads the database, so it runs off the main thread.
 */
public class PrepareSendToTask {

    private static final String INDENT = "    ";

    private final BaseActivity activity;

    public PrepareSendToTask(BaseActivity activity) {
        this.activity = activity;
    }

    public SendToTask prepare(Task task) {
        Task tree = new TaskController(activity).getTreeChecklist(task.getId(), -1);
        if (tree == null) {
            tree = task;
        }
        StringBuilder body = new StringBuilder();
        body.append(tree.getName()).append('\n');
        appendNotes(body, tree.getNotes(), "");
        if (tree.getOrderedSubTasks() != null) {
            body.append('\n');
            for (Task sub : tree.getOrderedSubTasks()) {
                String indent = "";
                for (int i = 0; i < sub.getLevel(); i++) {
                    indent += INDENT;
                }
                body.append(indent).append(sub.isCompleted() ? "[x] " : "[ ] ").append(sub.getName()).append('\n');
                appendNotes(body, sub.getNotes(), indent + INDENT);
            }
        }
        return new SendToTask(tree.getName(), body.toString());
    }

    private void appendNotes(StringBuilder body, String notes, String indent) {
        if (!StringUtils.isEmpty(notes)) {
            for (String line : notes.split("\n")) {
                body.append(indent).append(line).append('\n');
            }
        }
    }
}
