/*
 * Callbacks from a checklist fragment to its host; ChecklistFragment calls
 * onChecklistFragmentLoaded with the loaded task's id and parent id outside boards.
 */
package com.norrilia.android.fragments;

import com.norrilia.android.models.Task;

public interface ChecklistFragmentInterface {
    void onChecklistFragmentLoaded(long id, long parentId);
    void onOpenDrawer();
    void onCloseDrawer();
    void onItemClicked(Task task, boolean openEdit);
    void onRefreshAll();
    void clearMain();
    void loadBoards();
    void loadSmartlist(int smartlistType, int viewId);
}
