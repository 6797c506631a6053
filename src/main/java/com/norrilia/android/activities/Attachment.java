/*
 * Displays a task's media attachment in a WebView and lets the user download it. onCreate builds
 * the toolbar with a download action, configures the WebView with JavaScript, zoom and a progress
 * bar, and reads the task and media extras. Document and archive URLs are loaded through a viewer
 * URL template from the app config, while any other URL is shown as an image inside a small inline
 * HTML page. downloadAttachment hands the file to the system DownloadManager and shows a dialog,
 * and both back paths simply finish the activity with a transition.
 */
package com.norrilia.android.activities;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;

public class Attachment extends BaseActivity {

	Attachment context;
	Task task;
	Media media;

	ProgressBar progress;
	Toolbar toolbar;
	/**
	 * Holds the menu inflated in onCreateOptionsMenu.
	 */
	protected Menu menuAttachment;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		context = this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setNavigationIcon(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		toolbar.inflateMenu(R.menu.attachment_menu);
		// Every toolbar menu click is consumed by returning true; only the download item triggers
		// an action.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.menu_download) {
					downloadAttachment();
				}
				return true;
			}
		});

		progress = (ProgressBar) findViewById(R.id.progressBar);
		WebView wvBrowser = (WebView) findViewById(R.id.browser);

		// Enable JavaScript and zoom controls
		WebSettings webSettings = wvBrowser.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);

		wvBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this same WebView rather than handed to another app;
				// returning true marks the load as handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress bar is visible from the start of each page load until
				// onPageFinished hides it.
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				progress.setProgress(100);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			}
		});

		// Clears memory and disk cache so the attachment is fetched fresh each time the screen
		// opens.
		wvBrowser.clearCache(true);



		/*
		 * Read data from intent
		 */

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// The extras carry the Task and Media objects under the keys task and media.
			this.task = (Task) extras.get("task");
			this.media = (Media) extras.get("media");
			String name = media.getFilename();

			// Set parent title
			getSupportActionBar().setTitle(name);

			// Read info from media
			String accessURL = media.getAccessURL();

			// Matching uses the literal end of the URL and is case-sensitive, so a.PDF or a URL
			// with a query string after .pdf falls through to the image branch.
			if (  accessURL.endsWith(".pdf")
					|| accessURL.endsWith(".txt")
					|| accessURL.endsWith(".doc")
					|| accessURL.endsWith(".docx")
					|| accessURL.endsWith(".xls")
					|| accessURL.endsWith(".xlsx")
					|| accessURL.endsWith(".ppt")
					|| accessURL.endsWith(".pptx")
					|| accessURL.endsWith(".pages")
					|| accessURL.endsWith(".ai")
					|| accessURL.endsWith(".psd")
					|| accessURL.endsWith(".tiff")
					|| accessURL.endsWith(".dxf")
					|| accessURL.endsWith(".svg")
					|| accessURL.endsWith(".eps")
					|| accessURL.endsWith(".ps")
					|| accessURL.endsWith(".ttf")
					|| accessURL.endsWith(".xps")
					|| accessURL.endsWith(".zip")
					|| accessURL.endsWith(".rar")
					) {

				String attachViewerUrl = null;
				try {
					AppConfig appConfig = AppConfigManager.getAppConfig(context);
					attachViewerUrl = appConfig.getLinks().get("attachViewer");

					// With no attachViewer link in the config the screen closes instead of
					// loading.
					if (attachViewerUrl == null) {
						goBack();
						return;
					} else {
						// String.format places the attachment URL into the template's format
						// specifier as-is.
						attachViewerUrl = String.format(attachViewerUrl, accessURL);
					}
				} catch (Exception ignored) {
				}

				// Load url
				wvBrowser.loadUrl(attachViewerUrl);
			} else {
				// Any other type is treated as an image; htmlEncode escapes quotes in the URL so
				// they cannot break out of the src attribute, and width 100% fits it to the
				// screen.
				String html = "<html><body><img src='" + TextUtils.htmlEncode(accessURL) + "' width='100%'/></body></html>";
				// The inline page is loaded with a fixed https base URL as its origin.
				wvBrowser.loadDataWithBaseURL("https://s3.aws.amazon.com", html, "text/html", "UTF-8", null);
			}

			// The attachment URL is logged only when AppConfig reports a debug build.
			if (AppConfig.isDebug()) {
				Log.d("Attachment", "onCreate:url:" + accessURL);
			}

		} else {
			goBack();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.attachment_menu, menu);
		tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
		menuAttachment = menu;

		return true;
	}

	private void downloadAttachment() {
		try {
			String media_url = media.getAccessURL();

			// Create request for android download manager
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(media_url));
			request.setDescription(media.getFilename());
			request.setTitle("Download - " + media.getFilename());

			// Media scanning and the completion notification are set only on API 11 and later;
			// older versions keep the defaults.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			// Saved in the shared public Downloads folder under the media's filename.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, media.getFilename());

			// Start download
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// enqueue returns immediately; the download continues in the system service.
			manager.enqueue(request);

			// Display message
			showDialog(context.getResources().getString(R.string.page_attachment_downloading_title),
					context.getResources().getString(R.string.page_attachment_downloading_body),
					context.getResources().getString(R.string.common_ok));

		} catch (Exception e) {
			// Any exception, such as the IllegalArgumentException the Request constructor raises
			// for a non-http(s) URL, shows the failure dialog instead of crashing.
			e.printStackTrace();
			showDialog(R.string.page_attachment_no_download_title, R.string.page_attachment_no_download_body, R.string.common_ok);
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		// Closes without setting a result, since this screen changes no data.
		finish();
		transitionBack();
	}
}
