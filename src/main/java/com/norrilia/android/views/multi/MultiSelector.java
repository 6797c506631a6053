package com.norrilia.android.views.multi;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Multi-selection of list rows by adapter position. Holders are tracked when the adapter binds
 * them, and every change of the selection or of the selectable mode is pushed to the holders
 * that show the affected positions.
 */
public class MultiSelector {

    /**
     * Selected adapter positions. The keys of a SparseBooleanArray stay in ascending order.
     */
    private final SparseBooleanArray mSelections = new SparseBooleanArray();

    private final List<WeakReference<SwappingHolder>> mHolders = new ArrayList<>();

    private boolean mIsSelectable = false;

    public boolean isSelectable() {
        return mIsSelectable;
    }

    public void setSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
        refreshAllHolders();
    }

    /**
     * The id is not used: a selection is kept by position only.
     */
    public boolean isSelected(int position, long id) {
        return mSelections.get(position);
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            mSelections.put(position, true);
        } else {
            mSelections.delete(position);
        }

        for (SwappingHolder holder : getHolders()) {
            if (holder.getAdapterPosition() == position) {
                refreshHolder(holder, position);
            }
        }
    }

    /**
     * The selected adapter positions in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();

        for (int i = 0; i < mSelections.size(); i++) {
            if (mSelections.valueAt(i)) {
                positions.add(mSelections.keyAt(i));
            }
        }

        return positions;
    }

    public void clearSelections() {
        mSelections.clear();
        refreshAllHolders();
    }

    /**
     * Toggles the holder's position while in selectable mode and returns true. Outside that mode
     * it does nothing and returns false, so the tap is handled as a normal click.
     */
    public boolean tapSelection(SwappingHolder holder) {
        if (!mIsSelectable) {
            return false;
        }

        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            setSelected(position, holder.getItemId(), !isSelected(position, holder.getItemId()));
        }

        return true;
    }

    /**
     * Called for each bind: starts tracking the holder and shows the mode and the selection of
     * the position it now shows.
     */
    public void bindHolder(SwappingHolder holder, int position, long id) {
        boolean tracked = false;

        for (SwappingHolder cur : getHolders()) {
            if (cur == holder) {
                tracked = true;
                break;
            }
        }

        if (!tracked) {
            mHolders.add(new WeakReference<>(holder));
        }

        refreshHolder(holder, position);
    }

    private void refreshAllHolders() {
        for (SwappingHolder holder : getHolders()) {
            refreshHolder(holder, holder.getAdapterPosition());
        }
    }

    private void refreshHolder(SwappingHolder holder, int position) {
        holder.setSelectable(mIsSelectable);
        holder.setActivated(mSelections.get(position));
    }

    /**
     * The tracked holders still alive; the collected ones are dropped.
     */
    private List<SwappingHolder> getHolders() {
        List<SwappingHolder> holders = new ArrayList<>();

        Iterator<WeakReference<SwappingHolder>> itr = mHolders.iterator();
        while (itr.hasNext()) {
            SwappingHolder holder = itr.next().get();
            if (holder == null) {
                itr.remove();
            } else {
                holders.add(holder);
            }
        }

        return holders;
    }
}
