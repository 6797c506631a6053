/*
 * Hosts a navigation drawer holding a DashboardFragment beside a content area that shows a
 * checklist, a smartlist or the boards view. mainType and currentMainId record what the content
 * shows. onCreate picks the starting content from the intent extras, the saved instance state or
 * the last page stored in Globals, then loads the drawer fragment and the content. Fragments call
 * back through ChecklistFragmentInterface to swap the content, and onActivityResult reacts to
 * result codes from child activities. isDrawerOpen tracks the drawer and drives both back handling
 * and whether a selection closes the drawer.
 */
package com.norrilia.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.support.v7.widget.Toolbar;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.fragments.BoardFragment;
import com.norrilia.android.fragments.ChecklistFragment;
import com.norrilia.android.fragments.ChecklistFragmentInterface;
import com.norrilia.android.fragments.DashboardFragment;
import com.norrilia.android.fragments.SmartlistFragment;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.BackToast;

public class Main extends BaseActivity implements ChecklistFragmentInterface {
    /**
     * Keys used only in the saved instance state bundle; EXTRA_MAIN_TYPE serves both the intent
     * and that bundle.
     */
    private static final String EXTRA_DRAWER_OPEN = "EXTRA_DRAWER_OPEN";
    private static final String EXTRA_SELECTED_CHECKLIST_ID = "EXTRA_SELECTED_CHECKLIST_ID";

    /**
     * Intent extra choosing the starting content, holding one of the MAIN_TYPE_ values below; if
     * it is absent the value is MAIN_TYPE_INVALID.
     */
    public static final String EXTRA_MAIN_TYPE = "EXTRA_MAIN_TYPE";
    public static final int MAIN_TYPE_DASHBOARD = 1;
    public static final int MAIN_TYPE_SMARTLIST = 2;
    public static final int MAIN_TYPE_CHECKLIST = 3;
    public static final int MAIN_TYPE_INVALID = -1;
    /**
     * Long id of the content to show, read in onCreate and in the RESULT_LOAD_CHECKLIST result;
     * also holds the top id handed to PlayActivity.
     */
    public static final String EXTRA_DESTINATION = "EXTRA_DESTINATION";
    /**
     * Put on the PlayActivity intent only when the clicked task is not itself a checklist.
     */
    public static final String EXTRA_TASK = "EXTRA_TASK";

    /**
     * UI content variables
     */
    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerNav;
    private FrameLayout mainContent;
    /**
     * Set by onOpenDrawer, onCloseDrawer and the toggle callbacks, and saved across recreation; it
     * decides what back does.
     */
    private boolean isDrawerOpen = false;
    private ActionBarDrawerToggle drawerToggle = null;
    /**
     * Last X offset given to mainContent, used as the start of the next zero-length
     * TranslateAnimation on pre-Honeycomb tablets.
     */
    private float lastTranslate = 0.0f;
    /**
     * Fragment last put in content_container; null until something loads, and clearMain leaves it
     * set.
     */
    public BaseFragment contentFragment;
    DashboardFragment dashboardFragment;
    /**
     * Whether the toolbar shows an up arrow instead of the drawer icon; onResume reapplies it.
     */
    private boolean shouldUseUp = false;
    private boolean isPortrait;
    protected boolean isTablet;

    /**
     * Content variables
     */
    int mainType = MAIN_TYPE_INVALID;
    long currentMainId = -1;


    private BackToast backTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.isPortrait = getResources().getBoolean(R.bool.isPortrait);
        this.isTablet = getResources().getBoolean(R.bool.isTablet);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerNav = (FrameLayout) findViewById(R.id.nav_container);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mainContent = (FrameLayout) findViewById(R.id.content_container);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        // Set only for the dashboard type, so the drawer opens after the toggle has been attached
        // at the end of onCreate.
        boolean reOpenDrawer = false;
        this.currentMainId = this.getIntent().getLongExtra(EXTRA_DESTINATION, -1);
        this.mainType = this.getIntent().getIntExtra(EXTRA_MAIN_TYPE, MAIN_TYPE_INVALID);
        // Dashboard starts with the drawer open and a smartlist keeps the id from the intent.
        // Other types with no destination take the last page saved by onChecklistFragmentLoaded on
        // a fresh start, or the values from onSaveInstanceState on recreation. A checklist with a
        // destination falls through unchanged.
        if (this.mainType == MAIN_TYPE_DASHBOARD) {
            this.isDrawerOpen = true;
            reOpenDrawer = true;
        } else if (this.mainType == MAIN_TYPE_SMARTLIST) {
            // ignore
        } else if (this.currentMainId == -1) {
            if (savedInstanceState == null) {
                // Stays -1 when nothing was saved or loadBoards saved -1, and loadMainChecklist
                // then opens the drawer instead of loading.
                this.currentMainId = Globals.getLong("LAST_PAGE", -1, this);
                this.mainType = MAIN_TYPE_CHECKLIST;
            } else {
                this.mainType = savedInstanceState.getInt(EXTRA_MAIN_TYPE);
                this.currentMainId = savedInstanceState.getLong(EXTRA_SELECTED_CHECKLIST_ID);
                this.isDrawerOpen = savedInstanceState.getBoolean(EXTRA_DRAWER_OPEN);
            }
        }

        // The drawer fragment is created first, so dashboardFragment is set when the loads below
        // mark their selection in it.
        this.loadNavFragment();

        if (this.mainType == MAIN_TYPE_SMARTLIST) {
            // The type travels as a long id and is cast back; a viewId of -1 leaves the drawer
            // selection alone.
            this.loadSmartlist((int) currentMainId, -1);
        } else if (this.mainType == MAIN_TYPE_DASHBOARD) {
            // contentFragment is still null during creation, so this removes nothing and the
            // content stays empty beside the open drawer.
            clearMain();
        } else {
            // Also reached for MAIN_TYPE_INVALID; an id of -1 opens the drawer instead of loading.
            this.loadMainChecklist(currentMainId, true, false);
        }

        // On tablets the drawer has no scrim and pushes the content aside in onDrawerSlide rather
        // than covering it.
        if (this.isTablet) {
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        }
        if (this.isTablet) {
            // The tablet toggle records opening and closing, refreshes the options menu, and
            // slides the content with the drawer.
            drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public boolean onOptionsItemSelected(MenuItem item) {
                    return super.onOptionsItemSelected(item);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    isDrawerOpen = true;
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    isDrawerOpen = false;
                    invalidateOptionsMenu();
                }

                @SuppressLint("NewApi")
                public void onDrawerSlide(View mDrawerView, float slideOffset) {
                    // slideOffset runs from 0 when closed to 1 when open, so a 300 px drawer at
                    // 0.5 moves the content 150 px.
                    float moveFactor = (mDrawerNav.getWidth() * slideOffset);
                    // API 11 and above move the view itself; older versions fake it with an
                    // instant animation from the last offset, kept after it ends.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mainContent.setTranslationX(moveFactor);
                    } else {
                        TranslateAnimation anim = new TranslateAnimation(lastTranslate,
                                moveFactor, 0.0f, 0.0f);
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        mainContent.startAnimation(anim);

                        lastTranslate = moveFactor;
                    }
                }
            };
        } else {
            // The phone toggle routes a close through onCloseDrawer, so a swipe and a back press
            // clear isDrawerOpen the same way.
            drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public boolean onOptionsItemSelected(MenuItem item) {
                    return super.onOptionsItemSelected(item);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    isDrawerOpen = true;
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    onCloseDrawer();
                }
            };
        }
        mDrawerLayout.addDrawerListener(drawerToggle);

        // Opened only now, once the listener is attached, so the toggle sees the open.
        if (reOpenDrawer) {
            this.onOpenDrawer();
        }

        // back handler
        backTask = new BackToast(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer state DrawerLayout has restored, which
        // ActionBarDrawerToggle needs after creation.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the up-or-drawer indicator chosen by the last load.
        if (this.shouldUseUp) {
            this.setUpNavOn();
        } else {
            this.setUpNavOff();
        }
        if (this.backTask == null) {
            this.backTask = new BackToast(this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it and logs again the screen beneath it.
        if (isDrawerOpen) {
            onCloseDrawer();

            switch (this.mainType) {
                case MAIN_TYPE_CHECKLIST:
                    ChecklistLogger.screen(this, "Checklist");
                    break;
                case MAIN_TYPE_DASHBOARD:
                    ChecklistLogger.screen(this, "Boards");
                    break;
                case MAIN_TYPE_SMARTLIST:
                    // The page name comes from the fragment's category through getSmartlistName.
                    if (contentFragment instanceof SmartlistFragment) {
                        SmartlistFragment slf = (SmartlistFragment) contentFragment;
                        if (slf != null) {
                            String page = this.getSmartlistName(slf.category);
                            ChecklistLogger.screen(this, page);
                        }
                    }
                    break;
            }

        } else if(contentFragment == null){
            if (backTask.backClicked()) {
                super.onBackPressed();
            }
        } else {
            if (contentFragment instanceof BoardFragment) {
                if (backTask.backClicked()) {
                    super.onBackPressed();
                }
            } else if(contentFragment instanceof SmartlistFragment){
                if (backTask.backClicked()) {
                    super.onBackPressed();
                }
            } else {
                // Any other content is taken as a ChecklistFragment. A subtask goes back to its
                // parent checklist with the reverse animation; only a top-level checklist, with
                // parent id 0, or a missing task reaches the BackToast exit.
                ChecklistFragment checklistFragment = (ChecklistFragment) contentFragment;
                Task currentTask = checklistFragment.currentTask;
                if (currentTask != null && currentTask.getParentId() != 0) {
                    this.loadMainChecklist(currentTask.getParentId(), false, false);
                } else if (backTask.backClicked()) {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Swaps the drawer icon for an up arrow whose click acts as back, so in a subtask it climbs to
     * the parent. drawerToggle must already exist.
     */
    public void setUpNavOn() {
        this.shouldUseUp = true;
        drawerToggle.setDrawerIndicatorEnabled(false);
        this.setNavigationIcon(toolbar);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setUpNavOff() {
        this.shouldUseUp = false;
        // Null-checked because loadSmartlist calls this from onCreate before the toggle is
        // created.
        if (drawerToggle != null) drawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * Replaces the content with a ChecklistFragment for the task id. transitionIn picks forward
     * animations, and false gives the reversed ones used when going back. An id of -1 loads
     * nothing and opens the drawer so the user can choose.
     */
    private void loadMainChecklist(long newChecklistId, boolean transitionIn, boolean openEdit) {
        if (newChecklistId == -1) {
            if (!isDrawerOpen) {
                onOpenDrawer();
            }
            return;
        }
        if (dashboardFragment != null) {
            dashboardFragment.setSelectedChecklist(newChecklistId);
        }
        ChecklistLogger.screen(this, "Checklist");
        mainType = MAIN_TYPE_CHECKLIST;
        this.currentMainId = newChecklistId;
        Bundle bundle = new Bundle();
        bundle.putLong("TASK_ID", currentMainId);
        bundle.putBoolean("OPEN_EDIT", openEdit);
        // Assigned before the commit, so contentFragment points at the new fragment even when
        // finishing skips the commit.
        contentFragment = ChecklistFragment.getInstance(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (transitionIn) {
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        } else {
            ft.setCustomAnimations(R.anim.pop_enter, R.anim.pop_exit, R.anim.exit, R.anim.enter);
        }
        ft.replace(R.id.content_container, contentFragment);
        if (!this.isFinishing()) {
            // Allows the commit after onSaveInstanceState, as when the delayed onActivityResult
            // runnable fires; the change may then be lost on restore.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Asks a new TaskController for the first checklist id.
     */
    private long getFirstChecklistId() {
        TaskController taskController = new TaskController(this);
        return taskController.getFirstChecklistId();
    }

    /**
     * Load the drawer
     */
    private void loadNavFragment() {
        Bundle bundle = new Bundle();
        bundle.putLong("TASK_ID", currentMainId);
        // While finishing nothing is created and dashboardFragment stays null; every later use
        // null-checks it.
        if (!this.isFinishing()) {
            dashboardFragment = DashboardFragment.getInstance(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.nav_container, dashboardFragment);
            ft.commit();
        }
    }

    /**
     * True on phones and on portrait tablets; only then does a selection close the drawer, since a
     * landscape tablet keeps it beside the content.
     */
    public boolean isMobile() {
        return !this.isTablet || this.isPortrait;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads these back only when the intent gives neither the dashboard nor the
        // smartlist type and no destination.
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_MAIN_TYPE, mainType);
        outState.putLong(EXTRA_SELECTED_CHECKLIST_ID, currentMainId);
        outState.putBoolean(EXTRA_DRAWER_OPEN, isDrawerOpen);
    }

    /**
     * Called once a checklist has loaded. It records the id, shows the up arrow only for a subtask
     * (parentId other than 0), closes the drawer on phones, and stores the id as LAST_PAGE for the
     * next fresh start.
     */
    @Override
    public void onChecklistFragmentLoaded(long taskId, long parentId) {
        this.currentMainId = taskId;
        if (this.currentMainId == -1) {
            ChecklistLogger.exception("Main.onChecklistFragmentLoaded:Invalid task id");
            getSupportActionBar().setTitle(null);
            this.setUpNavOff();
        } else {
            getSupportActionBar().setTitle(null);
        }
        if (parentId == 0) {
            this.setUpNavOff();
        } else {
            this.setUpNavOn();
        }
        if (this.isDrawerOpen && this.isMobile()) {
            this.onCloseDrawer();
        }
        // save last loaded checklist
        Globals.saveLong("LAST_PAGE", currentMainId, this);
    }

    /**
     * A null task opens the drawer. A runnable task starts PlayActivity with its top id, plus its
     * own id unless it is the checklist itself. Any other task becomes the content, with openEdit
     * passed to the fragment.
     */
    @Override
    public void onItemClicked(final Task task, boolean openEdit) {
        if (task == null) {
            this.onOpenDrawer();
        } else {
            if (task.isRunnable()) {
                Intent i = new Intent(this, PlayActivity.class);
                i.putExtra(Main.EXTRA_DESTINATION, new Long(task.getTopId()));
                if (!task.isChecklist()) {
                    i.putExtra(Main.EXTRA_TASK, new Long(task.getId()));
                }
                startActivity(i);
                transitionInto();
            } else {
                long toTaskId = task.getId();
                this.loadMainChecklist(toTaskId, true, openEdit);
                if (this.isDrawerOpen && this.isMobile()) {
                    // The drawer closes 200 ms later, after the new content has been committed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onCloseDrawer();
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Result codes are checked before request codes: the known codes act on the whole activity,
     * and any other result goes to contentFragment, or to the base class when there is none.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Result codes from child activities; Move, for one, returns RESULT_RELOAD_ALL after moving
        // tasks to the dashboard.
        if(resultCode == BaseFragment.RESULT_LOAD_CHECKLIST) {
            // A result without data is ignored. A missing EXTRA_DESTINATION gives -1, which opens
            // the drawer instead of loading.
            if (data != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long taskId = data.getLongExtra(EXTRA_DESTINATION, -1);
                        loadMainChecklist(taskId, false, false);
                    }
                }, 200);
                if (dashboardFragment != null) {
                    dashboardFragment.loadContents();
                }
            }
        } else if(resultCode == BaseFragment.RESULT_RELOAD_ALL) {
            if (dashboardFragment != null) {
                dashboardFragment.loadContents();
            }
            // Main switches to dashboard mode and drops the id, but the current content is kept
            // and only asked to reload.
            mainType = MAIN_TYPE_DASHBOARD;
            currentMainId = -1;
            if (contentFragment != null) {
                contentFragment.loadContents();
            }
        } else if(resultCode == BaseFragment.RESULT_RECREATE) {
            // recreate saves state through onSaveInstanceState and rebuilds the activity through
            // onCreate.
            recreate();
        } else if (resultCode == BaseFragment.RESULT_RELOAD_ALL_AND_RECREATE) {
            if (dashboardFragment != null) {
                dashboardFragment.loadContents();
            }
            // Set before recreate so the saved state holds dashboard mode and -1. Unless the
            // intent names other content, the rebuilt activity then opens the drawer.
            mainType = MAIN_TYPE_DASHBOARD;
            currentMainId = -1;
            if (contentFragment != null) {
                contentFragment.loadContents();
            }
            recreate();
        } else {
            if(contentFragment != null) {
                contentFragment.onActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRefreshAll() {
        this.mainType = MAIN_TYPE_DASHBOARD;
        currentMainId = -1;
        if (dashboardFragment != null) {
            dashboardFragment.updateDashboard();
        }
        if (contentFragment != null) {
            contentFragment.loadContents();
        }
    }

    @Override
    public void loadSmartlist(int smartlistType, int viewId) {
        mainType = MAIN_TYPE_SMARTLIST;
        // As in EXTRA_DESTINATION, a smartlist's id is its type.
        currentMainId = smartlistType;
        Bundle bundle = new Bundle();
        bundle.putInt("CATEGORY_ID", smartlistType);
        String title = null;
        // Any other type, MY_CHECKLIST among them, gets a null title and is not logged.
        switch (smartlistType) {
            case Globals.RECENT:
                title = getResources().getString(R.string.page_dashboard_smartlists_recently);
                break;
            case Globals.TODAY:
                title = getResources().getString(R.string.page_dashboard_smartlists_today);
                break;
            case Globals.THIS_WEEK:
                title = getResources().getString(R.string.page_dashboard_smartlists_week);
                break;
            case Globals.IMPORTANT:
                title = getResources().getString(R.string.page_dashboard_smartlists_important);
                break;
            case Globals.PENDING_CONTACTS:
                title = getResources().getString(R.string.page_dashboard_smartlists_pendingContacts);
                break;
        }
        getSupportActionBar().setTitle(title);

        String page = this.getSmartlistName(smartlistType);
        if (!StringUtils.isEmpty(page)) {
            ChecklistLogger.screen(this, page);
        }

        if (dashboardFragment != null && viewId != -1) dashboardFragment.setSelectedSmartlist(viewId);
        // A smartlist has no parent, so the drawer icon always replaces the up arrow.
        this.setUpNavOff();
        if (!this.isFinishing()) {
            contentFragment = SmartlistFragment.getInstance(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Always uses the reversed animations and a plain commit, unlike loadMainChecklist.
            ft.setCustomAnimations(R.anim.pop_enter, R.anim.pop_exit, R.anim.exit, R.anim.enter);
            ft.replace(R.id.content_container, contentFragment);
            ft.commit();

            if (isDrawerOpen && isMobile()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onCloseDrawer();
                    }
                }, 200);
            }
        }
    }

    @Nullable
    private String getSmartlistName(int smartlistType) {
        String page = null;
        switch (smartlistType) {
            case Globals.RECENT:
                page = "Recently viewed";
                break;
            case Globals.TODAY:
                page = "Today & overdue";
                break;
            case Globals.THIS_WEEK:
                page = "This week";
                break;
            case Globals.IMPORTANT:
                page = "Important";
                break;
            case Globals.PENDING_CONTACTS:
                page = "Pending Invitations";
                break;
        }
        return page;
    }

    @Override
    public void loadBoards() {
        this.currentMainId = -1;
        this.mainType = MAIN_TYPE_DASHBOARD;
        Bundle bundle = new Bundle();
        contentFragment = BoardFragment.getInstance(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_container, contentFragment);
        if (!isFinishing()) {
            ft.commit();
            if (dashboardFragment != null) {
                dashboardFragment.setSelectedHome();
            }
            ChecklistLogger.screen(this, "Boards");
            getSupportActionBar().setTitle(getResources().getString(R.string.page_board_home));
            this.setUpNavOff();
            this.onCloseDrawer();

            // clear last checklist viewed
            Globals.saveLong("LAST_PAGE", -1, this);
        }
    }

    @Override
    public void clearMain() {
        if (this.contentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(this.contentFragment).commit();
        }
    }

    @Override
    public void onOpenDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
        isDrawerOpen = true;
    }

    @Override
    public void onCloseDrawer() {
        // Used for both swipes and back presses on phones; the flag is cleared without waiting for
        // the close animation.
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        isDrawerOpen = false;
    }
}
