/*
 * Shows one-time tap-target hints over toolbar items and list rows, one at a time per activity,
 * and remembers in Globals which hints were seen. Each display method checks its stored flag,
 * finds a target and calls showMenu, which refuses while the activity's hintPrompt is set and
 * otherwise shows the prompt, logs it and saves the flag. OnBoardingNextAction clears hintPrompt
 * when a prompt closes and, once it is dismissed, starts the next hint of its chain: checklist
 * menu to task menu, move name to arrow to dashboard, and multi task to icons to select. resetAll
 * deletes every stored key.
 */
package com.norrilia.android.views.OnBoarding;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.activities.Move;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class OnBoarding
{
    /**
     * Each HINT_ key is both the Globals key for its stored value and the label sent to
     * ChecklistLogger. The two wizard keys hold call counters instead of flags, and each _ALL key
     * is saved after a particular hint appears or, for the checklist one, was already seen.
     */
    public static final String HINT_CHECKLIST_MENU = "HINT_CHECKLIST_MENU";
    public static final String HINT_TASK_MENU = "HINT_TASK_MENU";
    public static final String HINT_CHECKLIST_WIZARD = "HINT_CHECKLIST_WIZARD";
    public static final String HINT_CHECKLIST_ALL = "HINT_CHECKLIST_ALL";
    public static final String HINT_WIZARD_SEARCH = "HINT_WIZARD_SEARCH";
    public static final String HINT_WIZARD_BOOKMARK = "HINT_WIZARD_BOOKMARK";

    /**
     * Codes that OnBoardingNextAction switches on to pick the hint that follows a dismissed
     * prompt.
     */
    public static final int NEXT_ACTION_TASK_MENU = 111;
    public static final int NEXT_ACTION_MOVE_ARROW = 112;
    public static final int NEXT_ACTION_MOVE_DASHBOARD = 113;
    public static final int NEXT_ACTION_MULTI_ICONS = 114;
    public static final int NEXT_ACTION_MULTI_SELECT = 115;
    public static final String HINT_MOVE_DASHBOARD = "HINT_MOVE_DASHBOARD";
    public static final String HINT_MOVE_ARROW = "HINT_MOVE_ARROW";
    public static final String HINT_MOVE_NAME = "HINT_MOVE_NAME";
    public static final String HINT_MOVE_ALL = "HINT_MOVE_ALL";
    public static final String HINT_MULTI_TASK = "HINT_MULTI_TASK";
    public static final String HINT_MULTI_ICONS = "HINT_MULTI_ICONS";
    public static final String HINT_MULTI_SELECT = "HINT_MULTI_SELECT";
    public static final String HINT_MULTI_ALL = "HINT_MULTI_ALL";
    public static final String HINT_TEMPLATE_CHECK = "HINT_TEMPLATE_CHECK";

    /**
     * Returns true only if this hint was seen before; it returns false both when it has just been
     * shown and when the toolbar has no action menu view, so false does not mean a prompt is up.
     */
    public static boolean displayChecklistMenuHint(BaseActivity act, View extra)
    {
        boolean allShown=false;

        ActionMenuView actionMenuView= getActionMenuView(act);
        if (actionMenuView==null) {
            allShown=false;
        } else if (didWeShow(act, HINT_CHECKLIST_MENU))
        {
            allShown=true;
        }
        else
        {
            allShown=false;
            // The target is the last child of the action menu view, and extra is passed on as the
            // row that the chained task menu hint points at.
            View v=actionMenuView.getChildAt(actionMenuView.getChildCount()-1);

            OnBoarding.showMenu(act, v, R.drawable.ic_more_vert_black_24dp, R.string.onboarding_checklist_menu_title,
                    R.string.onboarding_checklist_menu_body,
                    new OnBoardingNextAction(act, NEXT_ACTION_TASK_MENU, extra, HINT_CHECKLIST_MENU),
                    HINT_CHECKLIST_MENU);
        }
        return allShown;
    }

    /**
     * Targets the view with the menu id inside the given row. A null row, as the wizard hint
     * chains, shows nothing.
     */
    public static boolean displayTaskMenuHint(BaseActivity act, View item)
    {
        boolean allShown=false;
        if (didWeShow(act, HINT_TASK_MENU))
        {
            allShown=true;
        } else if (item!=null) {
            allShown=false;
            View viewQuickAction= item.findViewById(R.id.menu);
            // The prompt's listener has no next action, so this hint ends its chain.
            showMenu(act, viewQuickAction, R.drawable.ic_more_vert_black_24dp, R.string.onboarding_task_menu_title,
                R.string.onboarding_task_menu_body,
                new OnBoardingNextAction(act, null, item, HINT_TASK_MENU),
                HINT_TASK_MENU);
        }
        return allShown;
    }

    /**
     * Listener given to each prompt; it keeps the activity, the code of the hint to chain, the row
     * for the task menu hint and the key used in the close log event.
     */
    static class OnBoardingNextAction implements MaterialTapTargetPrompt.PromptStateChangeListener
    {
        Integer nextAction=null;
        BaseActivity activity=null;
        View view=null;
        String hintDisplay;

        public OnBoardingNextAction(BaseActivity act, Integer nextAction, View item, String hintDisplay)
        {
            this.activity=act;
            this.nextAction=nextAction;
            this.view=item;
            this.hintDisplay=hintDisplay;
        }

        @Override
        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state)
        {
            // Dismissing, or finished after a tap on the target, frees the activity's single
            // prompt slot and logs the close with value 0. The hint chained on dismissed can only
            // appear if that slot is already clear, because showMenu refuses while hintPrompt is
            // set.
            if (state==MaterialTapTargetPrompt.STATE_DISMISSING || state==MaterialTapTargetPrompt.STATE_FINISHED)
            {
                activity.hintPrompt=null;
                ChecklistLogger.event(activity, "onboarding", activity.activityName, hintDisplay, 0L);
            }
            else if (state==MaterialTapTargetPrompt.STATE_DISMISSED)
            {
                // A null code ends the chain, and a code not listed in the switch does nothing.
                if (nextAction!=null)
                {
                    //chain the next hint
                    switch (nextAction)
                    {
                        case NEXT_ACTION_TASK_MENU:
                            displayTaskMenuHint(activity, view);
                            break;
                        case NEXT_ACTION_MOVE_ARROW:
                            displayMoveArrowHint(activity);
                            break;
                        case NEXT_ACTION_MOVE_DASHBOARD:
                            displayMoveDashboardHint(activity);
                            break;
                        case NEXT_ACTION_MULTI_ICONS:
                            displayMultiIconsHint(activity);
                            break;
                        case NEXT_ACTION_MULTI_SELECT:
                            displayMultiSelectHint(activity);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns nothing; the hint waits until the stored APP_OPENED count reaches 5, and the default
     * of -1 keeps it off while that count was never saved.
     */
    public static void displayChecklistWizard(BaseActivity act)
    {
        ActionMenuView actionMenuView= getActionMenuView(act);
        if (actionMenuView!=null)
        {
            // The target is the second-to-last child of the action menu view.
            View v=actionMenuView.getChildAt(actionMenuView.getChildCount()-2);
            if (v!=null) {
                if (didWeShow(act, HINT_CHECKLIST_WIZARD))
                {
                    //the wizard hint was already seen, so mark all checklist hints as shown
                    markAsShown(act,HINT_CHECKLIST_ALL);
                }
                else
                {
                    //see if they've been in the app a while ....
                    int appOpened = Globals.getInteger("APP_OPENED", -1, act);
                    // Example: a count of 4 skips the hint, while 5 or more shows it.
                    if (appOpened>=5)
                    {
                        boolean done=showMenu(act, v, R.drawable.ic_wizard_black_24dp, R.string.onboarding_checklist_wizard_title,
                                R.string.onboarding_checklist_wizard_body,
                                new OnBoardingNextAction(act, NEXT_ACTION_TASK_MENU, null, HINT_CHECKLIST_WIZARD),
                                HINT_CHECKLIST_WIZARD);
                        // HINT_CHECKLIST_ALL is saved only when the prompt actually appeared; if
                        // another prompt holds the slot, nothing is saved and a later call tries
                        // again.
                        if (done)
                        {
                            markAsShown(act, HINT_CHECKLIST_ALL);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gated by a call counter instead of a seen flag: with trigger 2, shouldWeShow lets the hint
     * appear on the second call only.
     */
    public static void displayWizardSearchHint(BaseActivity act)
    {
        boolean shouldShow=shouldWeShow(act, HINT_WIZARD_SEARCH,2);
        if (shouldShow) {
            // The target is given as a view id, so the id overload of showMenu is used.
            showMenu(act, R.id.search, R.drawable.ic_search_black_24dp,
                    R.string.onboarding_wizard_search_title, R.string.onboarding_wizard_search_body,
                    new OnBoardingNextAction(act, null, null, HINT_WIZARD_SEARCH),
                    null);
        }
    }

    public static void displayWizardBookmarkHint(BaseActivity act)
    {
        boolean shouldShow=shouldWeShow(act, HINT_WIZARD_BOOKMARK,2);
        if (shouldShow) {
            showMenu(act, R.id.bookmark, R.drawable.ic_bookmark_border_black_24dp,
                    R.string.onboarding_wizard_bookmark_title, R.string.onboarding_wizard_bookmark_body,
                    new OnBoardingNextAction(act, null, null, HINT_WIZARD_BOOKMARK),
                    null);
        }
    }

    /**
     * Returns true only if the hint was seen before. When it was not, act must be a Move or null,
     * because the cast throws ClassCastException for any other activity.
     */
    public static boolean displayMoveNameHint(BaseActivity act)
    {
        boolean everShown=false;
        if (didWeShow(act, HINT_MOVE_NAME))
        {
            everShown=true;
        }
        else
        {
            Move move=(Move) act;
            if (move==null)
            {
                everShown=false;
            }
            else
            {
                // Target is Move's first active title; with none, no prompt appears and the flag
                // stays unset, so a later call tries again.
                View view=move.getFirstActiveTitle();
                if (view==null)
                {
                    everShown=false;
                }
                else
                {
                    everShown = false;
                    showMenu(act, view, null,
                            R.string.onboarding_move_to_name_title, R.string.onboarding_move_to_name_body,
                            new OnBoardingNextAction(act, NEXT_ACTION_MOVE_ARROW, null, HINT_MOVE_NAME),
                            HINT_MOVE_NAME);
                }
            }
        }
        return everShown;
    }

    public static boolean displayMoveArrowHint(BaseActivity act)
    {
        boolean everShown=false;
        if (didWeShow(act, HINT_MOVE_ARROW))
        {
            everShown=true;
        }
        else
        {
            Move move=(Move) act;
            if (move==null)
            {
                everShown=false;
            }
            else
            {
                // Same steps as the name hint, aimed at the view from getFirstActiveDeep, and
                // dismissing it leads to the dashboard hint.
                View view=move.getFirstActiveDeep();
                if (view==null)
                {
                    everShown=false;
                }
                else
                {
                    everShown = false;
                    showMenu(act, view, R.drawable.more_dark,
                            R.string.onboarding_move_to_arrow_title, R.string.onboarding_move_to_arrow_body,
                            new OnBoardingNextAction(act, NEXT_ACTION_MOVE_DASHBOARD, null, HINT_MOVE_ARROW),
                            HINT_MOVE_ARROW);
                }
            }
        }
        return everShown;
    }

    public static boolean displayMoveDashboardHint(BaseActivity act)
    {
        boolean everShown=false;
        if (didWeShow(act, HINT_MOVE_DASHBOARD))
        {
            everShown=true;
        }
        else
        {
            everShown=false;
            // Last hint of the move chain; HINT_MOVE_ALL is saved only when this prompt appeared.
            boolean done = showMenu(act, R.id.menu_dashboard, null,
                    R.string.onboarding_move_to_dashboard_title, R.string.onboarding_move_to_dashboard_body,
                    new OnBoardingNextAction(act, null, null, HINT_MOVE_DASHBOARD),
                    HINT_MOVE_DASHBOARD);
            if (done)
            {
                markAsShown(act, HINT_MOVE_ALL);
            }
        }
        return everShown;
    }

    /**
     * First hint of the multi chain, aimed at the view with id title; dismissing it leads to the
     * icons hint and then the select hint.
     */
    public static boolean displayMultiTaskHint(BaseActivity act)
    {
        boolean everShown=false;
        if (didWeShow(act, HINT_MULTI_TASK))
        {
            everShown=true;
        }
        else
        {
            everShown=false;
            showMenu(act, R.id.title, null,
                    R.string.onboarding_multi_task_title, R.string.onboarding_multi_task_body,
                    new OnBoardingNextAction(act, NEXT_ACTION_MULTI_ICONS, null, HINT_MULTI_TASK),
                    HINT_MULTI_TASK);
        }
        return everShown;
    }

    public static boolean displayMultiIconsHint(BaseActivity act)
    {
        boolean everShown=false;
        if (didWeShow(act, HINT_MULTI_ICONS))
        {
            everShown=true;
        }
        else
        {
            everShown=false;
            showMenu(act, R.id.menu_multi_move_to, R.drawable.ic_folder_move_black_24dp,
                    R.string.onboarding_multi_icons_title, R.string.onboarding_multi_icons_body,
                    new OnBoardingNextAction(act, NEXT_ACTION_MULTI_SELECT, null, HINT_MULTI_ICONS),
                    HINT_MULTI_ICONS);
        }
        return everShown;
    }

    /**
     * Ends the multi chain and returns nothing; HINT_MULTI_ALL is saved only when its prompt
     * appeared.
     */
    public static void displayMultiSelectHint(BaseActivity act)
    {
        if (!didWeShow(act, HINT_MULTI_SELECT))
        {
            boolean done = showMenu(act, R.id.menu_multi_select_all, R.drawable.ic_select_all_black_24dp,
                    R.string.onboarding_multi_select_title, R.string.onboarding_multi_select_body,
                    new OnBoardingNextAction(act, null, null, HINT_MULTI_SELECT),
                    HINT_MULTI_SELECT);
            if (done)
            {
                markAsShown(act, HINT_MULTI_ALL);
            }
        }
    }

    /**
     * A hint with no chain on the ok menu item; as in the others, true means it was seen before.
     */
    public static boolean displayTemplateCheckHint(BaseActivity act)
    {
        boolean everShown=false;
        if (didWeShow(act, HINT_TEMPLATE_CHECK))
        {
            everShown=true;
        }
        else
        {
            everShown=false;
            showMenu(act, R.id.menu_ok, null,
                    R.string.onboarding_template_check_title, R.string.onboarding_template_check_body,
                    new OnBoardingNextAction(act, null, null, HINT_TEMPLATE_CHECK),
                    HINT_TEMPLATE_CHECK);
        }
        return everShown;
    }

    /**
     * Shows a prompt on a given view. The hintPrompt check keeps one prompt per activity, so a
     * request while one is up returns false and saves nothing. On success the hint is logged with
     * value 1 and marked seen at once, so it counts as seen even if the user closes it straight
     * away. Any exception is logged under showMenu1 and yields false without marking.
     */
    static boolean showMenu(BaseActivity act, View item, Integer icon, int primary, int secondary, OnBoardingNextAction onBoardingNextAction, String hintDisplay)
    {
        boolean shown=false;
        if ((act!=null) && (act.hintPrompt == null))
        {
            try
            {
                MaterialTapTargetPrompt.Builder tapTargetPromptBuilder = new MaterialTapTargetPrompt.Builder(act)
                        .setPrimaryText(primary)
                        .setSecondaryText(secondary)
                        .setAnimationInterpolator(new FastOutSlowInInterpolator());

                if (icon!=null)
                {
                    tapTargetPromptBuilder.setIcon(icon);
                }

                tapTargetPromptBuilder.setTarget(item);
                tapTargetPromptBuilder.setPromptStateChangeListener(onBoardingNextAction);
                // hintPrompt is set here and cleared only by OnBoardingNextAction when the prompt
                // is dismissing or finished.
                act.hintPrompt = tapTargetPromptBuilder.show();

                ChecklistLogger.event(act, "onboarding", act.activityName, hintDisplay, 1L);
                markAsShown(act, hintDisplay);

                shown=true;
            }
            catch (Exception e)
            {
                ChecklistLogger.exception("OnBoarding.showMenu1:"+e.getMessage());
            }
        }

        return shown;
    }

    /**
     * Same steps as the view overload but finds the target by view id; failures are logged under
     * showMenu2.
     */
    static boolean showMenu(BaseActivity act, int itemId, Integer icon, int primary, int secondary, OnBoardingNextAction onBoardingNextAction, String hintDisplay)
    {
        boolean shown=false;
        if ((act!=null) && (act.hintPrompt == null))
        {
            try
            {
                MaterialTapTargetPrompt.Builder tapTargetPromptBuilder = new MaterialTapTargetPrompt.Builder(act)
                        .setPrimaryText(primary)
                        .setSecondaryText(secondary)
                        .setAnimationInterpolator(new FastOutSlowInInterpolator());

                if (icon!=null)
                {
                    tapTargetPromptBuilder.setIcon(icon);
                }

                tapTargetPromptBuilder.setTarget(itemId);
                tapTargetPromptBuilder.setPromptStateChangeListener(onBoardingNextAction);
                act.hintPrompt = tapTargetPromptBuilder.show();

                ChecklistLogger.event(act, "onboarding", act.activityName, hintDisplay, 1L);
                markAsShown(act, hintDisplay);

                shown=true;
            }
            catch (Exception e)
            {
                ChecklistLogger.exception("OnBoarding.showMenu2:"+e.getMessage());
            }
        }

        return shown;
    }

    /**
     * Returns the first ActionMenuView among the toolbar's direct children, or null when the
     * activity, its toolbar or such a child is missing.
     */
    static ActionMenuView getActionMenuView(BaseActivity act)
    {
        ActionMenuView actionMenuView=null;
        if (act!=null)
        {
            Toolbar toolbar=act.getToolbar();
            if (toolbar!=null)
            {
                for(int i=0;i<toolbar.getChildCount();i++)
                {
                    View v=toolbar.getChildAt(i);
                    if (v instanceof ActionMenuView)
                    {
                        actionMenuView=(ActionMenuView) v;
                        break;
                    }
                }
            }
        }
        return actionMenuView;
    }

    /**
     * A hint counts as seen only after its key was saved as true; a missing key reads as false.
     */
    public static boolean didWeShow(BaseActivity act, String hintDisplay)
    {
        return Globals.getBoolean(hintDisplay, false, act);
    }

    /**
     * Reads a counter that starts at 1, stores it plus one on every call, and returns true only
     * when the value read equals trigger. With trigger 2 the first call reads 1 and saves 2
     * (false), the second reads 2 and saves 3 (true), and later calls stay false.
     */
    static boolean shouldWeShow(BaseActivity act, String hintDisplay, int trigger)
    {
        int times=Globals.getInteger(hintDisplay, 1, act);
        Globals.saveInteger(hintDisplay, times+1, act);

        boolean show=times==trigger;
        return show;
    }

    /**
     * Stores true under the key, which didWeShow later reads back.
     */
    static void markAsShown(BaseActivity act, String hintDisplay)
    {
        Globals.saveBoolean(hintDisplay, true, act);
    }

    /**
     * Deletes each of the fifteen HINT_ keys, both the seen flags and the search and bookmark
     * counters, so every hint can show again.
     */
    public static void resetAll(BaseActivity act)
    {
        Globals.delete(HINT_CHECKLIST_MENU, act);
        Globals.delete(HINT_TASK_MENU, act);
        Globals.delete(HINT_CHECKLIST_WIZARD, act);
        Globals.delete(HINT_CHECKLIST_ALL, act);
        Globals.delete(HINT_WIZARD_SEARCH, act);
        Globals.delete(HINT_WIZARD_BOOKMARK, act);
        Globals.delete(HINT_MOVE_DASHBOARD, act);
        Globals.delete(HINT_MOVE_ARROW, act);
        Globals.delete(HINT_MOVE_NAME, act);
        Globals.delete(HINT_MOVE_ALL, act);
        Globals.delete(HINT_MULTI_TASK, act);
        Globals.delete(HINT_MULTI_ICONS, act);
        Globals.delete(HINT_MULTI_SELECT, act);
        Globals.delete(HINT_MULTI_ALL, act);
        Globals.delete(HINT_TEMPLATE_CHECK, act);
    }
}
