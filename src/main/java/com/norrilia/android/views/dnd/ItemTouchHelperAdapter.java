package com.norrilia.android.views.dnd;

/**
 * The list adapter side of drag and drop and swipe (see ChecklistItemTouchHelperCallback).
 */
public interface ItemTouchHelperAdapter {

    /**
     * A dragged row passed over its neighbour; called for each step while dragging.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * The drag ended: fromPosition is where it started and toPosition where the row was left.
     * Called once per drag.
     */
    void onItemDrop(int fromPosition, int toPosition);

    /**
     * The row was swiped away in the given direction.
     */
    void onItemDismiss(int position, int direction);
}
