package com.norrilia.android.views.dnd;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.norrilia.android.adapters.ChecklistBaseAdapter;

/**
 * Drag and drop and swipe for task rows. A long press drags a row when its list allows
 * reordering; a swipe deletes it when swiping is enabled. Header and footer rows and rows in
 * multi-select mode neither move nor swipe. The adapter hears of each step while dragging and of
 * the drop once, when the row is let go.
 */
public class ChecklistItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ChecklistBaseAdapter mAdapter;

    private final boolean mSwipeEnabled;

    /**
     * Adapter position where the current drag started, or -1 when no drag is going on.
     */
    private int mDragFrom = -1;

    public ChecklistItemTouchHelperCallback(ChecklistBaseAdapter adapter, boolean swipeEnabled) {
        mAdapter = adapter;
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mSwipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof ItemTouchHelperViewHolder)
                || (mAdapter.main.mMultiSelector != null && mAdapter.main.mMultiSelector.isSelectable())) {
            return 0;
        }

        int dragFlags = ((ItemTouchHelperViewHolder) viewHolder).isDraggable() ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = mSwipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : 0;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // only over other task rows
        if (!(target instanceof ItemTouchHelperViewHolder)) {
            return false;
        }

        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition(), direction);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                mDragFrom = viewHolder.getAdapterPosition();
            }
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }

        if (mDragFrom != -1) {
            int from = mDragFrom;
            mDragFrom = -1;
            mAdapter.onItemDrop(from, viewHolder.getAdapterPosition());
        }
    }
}
