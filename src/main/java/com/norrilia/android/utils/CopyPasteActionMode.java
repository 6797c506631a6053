package com.norrilia.android.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Text selection callback for the app's input fields: the selection menu keeps only cut, copy,
 * paste and select all.
 */
public class CopyPasteActionMode implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        for (int i = menu.size() - 1; i >= 0; i--) {
            int id = menu.getItem(i).getItemId();
            if (id != android.R.id.cut && id != android.R.id.copy && id != android.R.id.paste
                    && id != android.R.id.selectAll) {
                menu.removeItem(id);
            }
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The text view handles the clipboard items itself.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
