package com.norrilia.android.bus;

/**
 * Posted when a sync has finished.
 */
public class SyncServiceResult {

    private final boolean success;

    public SyncServiceResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
