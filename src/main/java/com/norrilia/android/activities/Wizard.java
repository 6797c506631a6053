/*
 * Shows a web page in a WebView, loaded from the URL in the launching intent, and lets the user
 * step back and forward through its history and save the current page as a task under the task id
 * that is also passed in. Page loads drive the progress bar. The first finished load tries to log
 * a result count read from the page title, and later loads log the position in the history. Every
 * exit path goes through goBack, which returns RESULT_OK with the bookmark flag under the key that
 * WizardCards reads in its onActivityResult.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.OnBoarding.OnBoarding;

public class Wizard extends BaseActivity {

    public static final String PARAM_URL = "PARAM_URL";
    public static final String PARAM_TASK_ID = "PARAM_TASK_ID";
    /**
     * Static, so it is shared across instances. It is reset in each onCreate, set by clickedAdd,
     * and sent back by goBack.
     */
    public static boolean isBookmarked = false;
    Wizard context;
    WebView mWebView;
    String wizardUrl;
    Long taskId;
    TaskController taskController;

    ProgressBar progress;
    Menu menuWizard;
    /**
     * False until the first onPageFinished. It separates the first load, which logs the result
     * count, from later loads, which log navigation.
     */
    boolean resultRecorded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        isBookmarked = false;
        context = this;
        taskController = new TaskController(context);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);

        // The navigation icon leaves the activity at once, unlike onBackPressed, which first walks
        // back through the web history.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        getSupportActionBar().setTitle(R.string.page_wizard);

        toolbar.inflateMenu(R.menu.wizard_menu);
        // Toolbar item clicks go to switchCommand, and ids it does not know are reported as
        // unhandled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int viewId = item.getItemId();
                return switchCommand(viewId);
            }
        });

        progress = (ProgressBar) findViewById(R.id.progressBar);
        mWebView = (WebView) findViewById(R.id.browser);

        // javascript and zoom
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every followed link loads inside this same WebView instead of leaving the app,
                // so it joins the history that next and prev walk.
                view.loadUrl(url);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                progress.setProgress(100);
                try {
                    if (!resultRecorded) {
                        String title = view.getTitle();
                        // Given a title such as "Results:42", pos is 7, sCount is "42" and 42 is
                        // logged. A colon at index 0 or no colon skips logging, and non-numeric
                        // text after the colon throws inside the try, so nothing is logged.
                        int pos = StringUtils.lastIndexOf(title, ':');
                        if (pos > 0) {
                            String sCount = StringUtils.substring(title, pos+1);
                            Long count = Long.parseLong(sCount);
                            ChecklistLogger.event(context, "wizard", "results", title, count);
                        }
                    }
                } catch (Exception ex) {
                }
                // On later loads, index 0 is the start page and is not logged. After two followed
                // links the index is 2, and 2 is logged with the URL.
                if (resultRecorded) {
                    WebBackForwardList stack = view.copyBackForwardList();
                    if (stack != null) {
                        int pos = stack.getCurrentIndex();
                        if (pos > 0) {
                            ChecklistLogger.event(context, "wizard", "navigation", url, new Long(pos));
                        }
                    }
                }
                // Set even if the title held no count, so the count is only ever attempted on the
                // first finished load.
                resultRecorded = true;
            }
        });

        // With no extras, getExtras() returns null and the call throws, so the activity finishes
        // through goBack.
        try {
            wizardUrl = getIntent().getExtras().getString(PARAM_URL);
        } catch (Exception ex) {
            goBack();
        }

        try {
            // Bundle.getLong returns 0 when the key is missing, so a missing id becomes 0 here
            // rather than an exception.
            taskId = getIntent().getExtras().getLong(PARAM_TASK_ID);
        } catch (Exception ex) {
            goBack();
        }

        mWebView.loadUrl(wizardUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wizard_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        menuWizard = menu;

        OnBoarding.displayWizardBookmarkHint(this);
        return true;
    }

    @Override
    public void finish() {
        // Empties the window's view tree, including the WebView, before the normal finish.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        if (view != null) {
            view.removeAllViews();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and only closes the wizard from its first page.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            goBack();
        }
    }

    public void goBack() {
        // The result is always RESULT_OK, and the caller tells bookmarking apart from plain
        // closing by the boolean extra alone.
        Intent i = new Intent();
        i.putExtra(WizardCards.PARAMETER_BOOKMARKED, isBookmarked);
        setResult(RESULT_OK, i);
        finish();
        transitionBack();
    }

    private boolean switchCommand(int viewId) {
        boolean result = true;
        if (viewId == R.id.bookmark) {
            clickedAdd();
        } else if (viewId == R.id.navigate_next) {
            clickedNext();
        } else if (viewId == R.id.navigate_prev) {
            clickedPrev();
        } else {
            result = false;
        }

        return result;
    }

    private void clickedNext() {
        if (mWebView.canGoForward()) {
            // Logs the URL being left, before the navigation changes it.
            ChecklistLogger.event(context, "wizard", "next", mWebView.getUrl(), null);
            mWebView.goForward();
        }
    }

    private void clickedPrev() {
        if (mWebView.canGoBack()) {
            ChecklistLogger.event(context, "wizard", "prev", mWebView.getUrl(), null);
            mWebView.goBack();
        }
    }

    private void clickedAdd() {
        if (mWebView != null) {
            String url = mWebView.getUrl();
            // Bookmarking the start page does nothing: no event, no task, no toast.
            if (!StringUtils.equals(url, wizardUrl)) {
                ChecklistLogger.event(context, "wizard", "bookmark", url, null);
                String title = mWebView.getTitle();
                // With no title the URL becomes the task name. Otherwise the title is the name and
                // the URL is stored in the task's notes.
                if (StringUtils.isEmpty(title)) {
                    taskController.add(taskId, url, 0, false);
                } else {
                    Task task = taskController.add(taskId, title, 0, false);
                    taskController.updateNotes(task, url);
                }

                isBookmarked = true;
                showToast(R.string.page_wizard_bookmarked);
            }
        }
    }
}
