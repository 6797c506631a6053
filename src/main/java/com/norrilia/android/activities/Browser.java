/*
 * Configures a WebView with JavaScript and pinch zoom, loads the given address and keeps every
 * followed link inside the view. A progress bar is shown from when each page starts until it
 * finishes. When neither URL extra holds an address, the screen closes at once.
 */
package com.norrilia.android.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norrilia.android.base.R;

/**
 * In-app web view for links when no browser offers custom tabs. Takes "TITLE" and "PARAM_URL"
 * (or "URL"); Back steps through the page history before it closes the screen.
 */
public class Browser extends BaseActivity {

    WebView browser;
    ProgressBar progress;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));

        progress = (ProgressBar) findViewById(R.id.progressBar);
        browser = (WebView) findViewById(R.id.browser);

        WebSettings webSettings = browser.getSettings();
        // JavaScript is needed for pages that build their content with scripts.
        webSettings.setJavaScriptEnabled(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps each link in this WebView instead
                // of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                // Reset to 0 for each new page, including pages reached through links.
                progress.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden at the end of every page load.
                progress.setVisibility(View.GONE);
                progress.setProgress(100);
                super.onPageFinished(view, url);
            }
        });

        // The extra named by Wizard.PARAM_URL is tried first and "URL" second; an empty string
        // counts as missing.
        String url = getIntent().getStringExtra(Wizard.PARAM_URL);
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra("URL");
        }
        if (TextUtils.isEmpty(url)) {
            // Return at once so nothing is loaded into a screen that is already closing.
            goBack();
            return;
        }
        browser.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks through the pages visited in this view; only at the first page does it
        // close the screen.
        if (browser != null && browser.canGoBack()) {
            browser.goBack();
        } else {
            goBack();
        }
    }

    public void goBack() {
        finish();
        transitionBack();
    }
}
