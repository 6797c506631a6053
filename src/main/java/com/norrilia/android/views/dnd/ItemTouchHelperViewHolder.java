package com.norrilia.android.views.dnd;

/**
 * The row side of drag and drop and swipe (see ChecklistItemTouchHelperCallback).
 */
public interface ItemTouchHelperViewHolder {

    /**
     * The row started being dragged or swiped.
     */
    void onItemSelected();

    /**
     * The drag or swipe is over.
     */
    void onItemClear();

    /**
     * Whether the list this row is in may be reordered.
     */
    boolean isDraggable();
}
