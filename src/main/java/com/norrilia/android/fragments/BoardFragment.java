/*
 * Shows up to ten checklists as boards side by side, each a BoardChecklistFragment placed in a
 * container inside its own CardView of the board layout. Once the activity is created, card sizes
 * are read from resources, and a background task fetches the checklists. When it completes, the
 * boards that fit on screen are loaded at once and the rest after a short delay. A
 * RESULT_RELOAD_ADAPTER result runs the whole load again. The layout has to provide board_0 to
 * board_9 and card_0 to card_9 to match MAX_BOARDS.
 */
package com.norrilia.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

import java.util.List;

public class BoardFragment extends BaseFragment {
    public BaseActivity context;
    TaskController taskController;
    /**
     * Caps how many checklists are fetched. getBoardId and getCardId map only positions 0 to 9, so
     * raising this also needs more ids in both maps and in the layout.
     */
    private static final int MAX_BOARDS = 10;
    public List<Task> boards;
    View root;
    /**
     * These are defaults, kept only if onActivityCreated finds no activity. Otherwise they are
     * replaced by dimensions from resources.
     */
    int marginHorizontal = 10;
    float radius;
    float cardElevation = 8;
    float boardsWidth = 800;
    int padding = 1;

    public BoardFragment() {
    }

    public static BoardFragment getInstance(Bundle bundle) {
        BoardFragment instance = new BoardFragment();
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts the host to BaseActivity, so a host of any other type throws ClassCastException
        // here.
        context = (BaseActivity) getActivity();

        taskController = new TaskController(context);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so the root's layout_ attributes are not applied by this call.
        root = inflater.inflate(R.layout.board_horizontal, null, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setMenuVisibility(false);

        // If the activity is missing, the defaults above stay in use and loading still goes ahead.
        if (getActivity() != null) {
            marginHorizontal = (int) getActivity().getResources().getDimension(R.dimen.card_margin_horizontal);
            cardElevation = getActivity().getResources().getDimension(R.dimen.card_elevation);
            boardsWidth = getActivity().getResources().getDimension(R.dimen.boards_width);
            padding = (int) getActivity().getResources().getDimension(R.dimen.card_padding);
            radius = getActivity().getResources().getDimension(R.dimen.card_corners_radius);
        } else {
            ChecklistLogger.exception("BoardFragment:onActivityCreated:activity is null");
        }

        loadContents();
    }

    @Override
    public void loadContents() {
        new LoadTreeChecklist().startTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps a board position to its container id. Any position outside 0 to 9 yields 0.
     */
    private int getBoardId(int pos) {
        int id = 0;
        switch (pos) {
            case 0:
                id = R.id.board_0;
                break;
            case 1:
                id = R.id.board_1;
                break;
            case 2:
                id = R.id.board_2;
                break;
            case 3:
                id = R.id.board_3;
                break;
            case 4:
                id = R.id.board_4;
                break;
            case 5:
                id = R.id.board_5;
                break;
            case 6:
                id = R.id.board_6;
                break;
            case 7:
                id = R.id.board_7;
                break;
            case 8:
                id = R.id.board_8;
                break;
            case 9:
                id = R.id.board_9;
                break;
        }

        return id;
    }

    /**
     * Maps a board position to its CardView id. Any position outside 0 to 9 yields 0, and
     * findViewById would then return null.
     */
    private int getCardId(int pos) {
        int id = 0;
        switch (pos) {
            case 0:
                id = R.id.card_0;
                break;
            case 1:
                id = R.id.card_1;
                break;
            case 2:
                id = R.id.card_2;
                break;
            case 3:
                id = R.id.card_3;
                break;
            case 4:
                id = R.id.card_4;
                break;
            case 5:
                id = R.id.card_5;
                break;
            case 6:
                id = R.id.card_6;
                break;
            case 7:
                id = R.id.card_7;
                break;
            case 8:
                id = R.id.card_8;
                break;
            case 9:
                id = R.id.card_9;
                break;
        }

        return id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the adapter-reload result triggers a reload, and the request code is not
            // checked.
            if (resultCode == RESULT_RELOAD_ADAPTER)
                loadContents();
    }

    /**
     * Fetches up to MAX_BOARDS tree checklists off the main thread, then places them as boards on
     * the main thread.
     */
    class LoadTreeChecklist extends ChecklistAsyncTask<Void, String, List<Task>> {
        @Override
        protected List<Task> doInBackground(Void... param) {
            return taskController.getTreeChecklists(MAX_BOARDS);
        }

        @Override
        protected void onPostExecute(List<Task> checklists) {
            // Skips layout if the fragment was detached while the fetch ran. A null list also
            // leaves the boards untouched.
            if (isAdded()) {
                boards = checklists;
                if (boards != null) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int availableWidth = displaymetrics.widthPixels;
                    // Card width is the board width plus one margin. It is clamped to the screen
                    // width less two margins when it would exceed the screen less one margin.
                    // Example: with board 800, margin 10 and screen 720, 810 is more than 710, so
                    // the width becomes 700.
                    int cardWidth = (int) (boardsWidth + (marginHorizontal));
                    if (cardWidth > (availableWidth - marginHorizontal))
                        cardWidth = availableWidth - (marginHorizontal * 2);

                    // This is the count of cards at least partly visible. For example, a 1080 px
                    // screen with 810 px cards gives ceil(1.33), which is 2.
                    int showCards = (int)Math.ceil((double)availableWidth / cardWidth);
                    int i;
                    for (i = 0; i < boards.size() && i < showCards; i++) {
                        LoadChecklistFragment(i, cardWidth);
                    }

                    // the boards that are not visible yet are loaded a little later
                    final int looper = i;
                    final int fCardWidth = cardWidth;
                    // After 500 ms, the boards from position looper onward are loaded. The
                    // runnable reads the boards field when it runs, not when it is posted.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            for (int j = looper; j < boards.size(); j++) {
                                LoadChecklistFragment(j, fCardWidth);
                            }
                        }
                    }, 500);
                }
            }
        }

        /**
         * Builds a board fragment for the checklist at this position, with MAX_LEVELS 0 and
         * IS_IN_BOARD true, and swaps it into that position's container.
         */
        private void LoadChecklistFragment(int position, int cardWidth) {
            Task checklist = boards.get(position);

            Bundle bundle = new Bundle();
            bundle.putLong("TASK_ID", checklist.getId());
            bundle.putInt("MAX_LEVELS", 0);
            bundle.putBoolean("IS_IN_BOARD", true);
            BoardChecklistFragment fragment = BoardChecklistFragment.getInstance(bundle);

            FragmentActivity activity = getActivity();
            // Placement is skipped when the activity is gone or finishing, which the delayed
            // runnable can meet when it fires.
            if (activity != null && !activity.isFinishing()) {
                FragmentTransaction ft = BoardFragment.this.getChildFragmentManager().beginTransaction();
                ft.replace(getBoardId(position), fragment);
                // commitAllowingStateLoss lets the delayed load commit even after the activity's
                // state has been saved. A transaction committed that late can be lost on restore.
                ft.commitAllowingStateLoss();

                // Each card is resized, styled and made visible only here, once its board has been
                // placed.
                CardView card = (CardView) root.findViewById(getCardId(position));
                ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                layoutParams.width = cardWidth;
                card.setCardElevation(cardElevation);
                card.setVisibility(View.VISIBLE);
                card.setContentPadding(padding, padding, padding, padding);
                card.setRadius(radius);
            }
        }
    }
}
