package com.norrilia.android.fragments;

import android.os.Bundle;

/**
 * One checklist in a card of the boards view (BoardFragment). It is the checklist screen in board
 * mode (IS_IN_BOARD): no options menu, no add button, not added to the recent tasks, and a tap on
 * its name opens the checklist in the main pane.
 */
public class BoardChecklistFragment extends ChecklistFragment {

    /**
     * Like ChecklistFragment.getInstance, a card shows all levels of the checklist: the MAX_LEVELS
     * of 0 that BoardFragment passes would load no subtasks.
     */
    public static BoardChecklistFragment getInstance(Bundle args) {

        BoardChecklistFragment fragment = new BoardChecklistFragment();

        args.putInt(MAX_LEVELS, -1);

        fragment.setArguments(args);

        return(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A card has no add button.
        canAddTasks = false;
    }
}
