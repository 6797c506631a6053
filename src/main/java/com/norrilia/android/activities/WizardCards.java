/*
 * Lists campaigns found by searching with the name of the Task passed in the intent, and lets the
 * user change the search term through a dialog. LoadWizard fetches in the background, stores the
 * result in the public list field, then notifies the adapter, which is constructed with this
 * activity. A bookmark flag returned from a wizard under request code RESULT_WIZARD makes back
 * report RESULT_RELOAD_ADAPTER to the caller. The custom tabs service is bound from onStart to
 * onStop.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.norrilia.android.adapters.WizardAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.CampaignController;
import com.norrilia.android.customTabs.CustomTabActivityHelper;
import com.norrilia.android.fragments.BaseFragment;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Campaign;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.views.OnBoarding.OnBoarding;
import com.norrilia.android.views.dialogs.WizardDialog;

import java.util.List;

public class WizardCards extends BaseActivity implements WizardDialog.WizardDialogListener {
    public static final String PARAMETER_TASK = "PARAMETER_TASK";
    public static final String PARAMETER_BOOKMARKED = "PARAMETER_BOOKMARKED";
    /**
     * Request code matched in onActivityResult when a wizard returns.
     */
    public static final int RESULT_WIZARD = 1030;

    /**
     * Static and reset in each onCreate, so a flag from an earlier instance does not leak into a
     * new one.
     */
    public static boolean isBookmarked = false;
    AsyncTask<?, ?, ?> mTask;

    public WizardCards context;
    CampaignController campaignController;
    public List<Campaign> list = null;
    WizardAdapter wizardAdapter;
    RecyclerView listView;
    RecyclerView.LayoutManager mLayoutManager;
    CustomTabActivityHelper mCustomTabActivityHelper;
    ProgressBar progress;
    Menu menuWizard;

    public String search;
    public Task task;
    String sTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_cards);
        isBookmarked = false;
        context = this;
        campaignController = new CampaignController(context);

        Bundle extras = getIntent().getExtras();
        // Without extras or a Task the activity closes at once. isBookmarked was just reset, so no
        // result is set.
        if (extras == null) {
            onBackPressed();
        } else {
            task = (Task)extras.getSerializable(PARAMETER_TASK);
            if (task == null) {
                onBackPressed();
            } else {
                toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                setNavigationIcon(toolbar);

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                getSupportActionBar().setTitle(R.string.page_wizard);

                toolbar.inflateMenu(R.menu.wizard_menu);

                listView = (RecyclerView) findViewById(R.id.listView);
                mLayoutManager = new LinearLayoutManager(context);
                listView.setLayoutManager(mLayoutManager);

                // specify an adapter
                wizardAdapter = new WizardAdapter(this);
                listView.setAdapter(wizardAdapter);

                progress = (ProgressBar) findViewById(R.id.progressBar);

                // The first search uses the task's name. onSaveClick later replaces it.
                search = task.getName();

                mCustomTabActivityHelper = new CustomTabActivityHelper();


                loadContents();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When nothing was bookmarked no result is set, so the caller receives Android's default
        // RESULT_CANCELED.
        if (isBookmarked) {
            Intent i = new Intent();
            i.putExtra(PARAMETER_BOOKMARKED, isBookmarked);
            setResult(BaseFragment.RESULT_RELOAD_ADAPTER, i);
        }
        finish();
        transitionBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wizard_cards_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        menuWizard = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        boolean result = true;

        if (viewId == R.id.search) {
            openSearchPopup();
        } else {
            // Other items, such as home, fall through to the base class.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void loadContents() {
        new LoadWizard().startTask();
    }



    /**
     * Fetches campaigns off the main thread using the current value of search, then updates the
     * views on the main thread.
     */
    class LoadWizard extends ChecklistAsyncTask<Void, String, List<Campaign>> {
        @Override
        protected List<Campaign> doInBackground(Void... params) {
            return campaignController.getCampaigns(search, 0, 10);
        }

        protected void onPostExecute(List<Campaign> campaigns) {
            // A null result leaves the previous list and the spinner as they were, but the search
            // hint is still shown.
            if (campaigns != null) {
                list = campaigns;
                wizardAdapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            OnBoarding.displayWizardSearchHint(WizardCards.this);
        }
    }

    private void openSearchPopup() {
        ChecklistLogger.event(context, "wizard", "search-clicked", search, null);
        // Skips showing a dialog while the activity is closing.
        if(!this.isFinishing()) {
            FragmentManager fm = context.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Removes any dialog already showing under this tag so only one is open, and the back
            // stack entry lets back dismiss it.
            Fragment prev = fm.findFragmentByTag("WizardDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            WizardDialog newFragment = new WizardDialog();
            newFragment.setWizard(context, search);
            newFragment.setListener(this);

            if (!newFragment.isAdded() && !newFragment.isVisible()) {
                // Create and show the dialog.
                newFragment.show(ft, "WizardDialog");
            }
        }
    }

    @Override
    public void onSaveClick(String text) {
        // The new term replaces search, so it drives this reload, the text the dialog opens with
        // next time, and the search-clicked log.
        search = text;
        loadContents();
    }

    /**
     * Cancelling keeps the current term and list.
     */
    @Override
    public void onCancelClick() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Wizard.goBack always returns RESULT_OK with the extra. A later wizard that bookmarked
        // nothing writes false here, overwriting an earlier true.
        if (requestCode == RESULT_WIZARD) {
            if (resultCode == RESULT_OK) {
                isBookmarked = data.getBooleanExtra(PARAMETER_BOOKMARKED, false);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Binding and unbinding are paired with onStart and onStop, so the service is held only
        // while the activity is visible.
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }
}
