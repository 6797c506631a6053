package com.norrilia.android.views;

/**
 * The outcome of a status change. When a completed task was moved to the end of its list, moved is
 * true and from and to give its old and new position (to is -1 when it was already last).
 */
public class StatusUpdateResult {

    public boolean success;
    public boolean moved;
    public int from;
    public int to;
}
