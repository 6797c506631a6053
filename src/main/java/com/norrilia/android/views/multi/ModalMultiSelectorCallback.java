package com.norrilia.android.views.multi;

import android.support.v7.view.ActionMode;
import android.view.Menu;

/**
 * Action mode callback that keeps a MultiSelector in selectable mode while the action mode lives.
 * Subclasses inflate their menu in onCreateActionMode (after calling super) and handle the items
 * in onActionItemClicked.
 */
public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {

    private MultiSelector mMultiSelector;

    /**
     * When true, starting the action mode clears the selections made before.
     */
    private boolean mClearOnPrepare = true;

    public ModalMultiSelectorCallback(MultiSelector multiSelector) {
        mMultiSelector = multiSelector;
    }

    public MultiSelector getMultiSelector() {
        return mMultiSelector;
    }

    public void setClearOnPrepare(boolean clearOnPrepare) {
        mClearOnPrepare = clearOnPrepare;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        if (mClearOnPrepare) {
            mMultiSelector.clearSelections();
        }
        mMultiSelector.setSelectable(true);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        mMultiSelector.setSelectable(false);
    }
}
