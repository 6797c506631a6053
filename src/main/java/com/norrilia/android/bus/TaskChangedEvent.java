package com.norrilia.android.bus;

/**
 * Posted when a task changed. Task id 0 means that anything may have changed.
 */
public class TaskChangedEvent {

    private final long taskId;

    public TaskChangedEvent() {
        this(0);
    }

    public TaskChangedEvent(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }
}
