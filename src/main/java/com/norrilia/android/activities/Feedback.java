/*
 * Shows a feedback screen whose four rows open a store listing, a configured web page or a
 * pre-filled bug-report email. onCreate loads three link URLs from the app configuration and
 * registers this activity as the listener for the toolbar arrow and all four rows. onClick then
 * dispatches by view id. Each action saves the FEEDBACK_NEVER flag in Globals once it runs, but
 * the two link rows do so only when their URL was loaded. reportBug joins a configured mail
 * template with a diagnostic block of device, configuration, account and stored values, and
 * getIPAddress supplies the device address for that block.
 */
package com.norrilia.android.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.TemplateConfiguration;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Feedback extends BaseActivity implements View.OnClickListener {
	/**
	 * Set to this in onCreate, so the anonymous dialog and toolbar callbacks can pass the activity
	 * as Context and as the row click listener.
	 */
	Feedback context;
	/**
	 * The three URLs stay null when the configuration is missing or lacks the key, and onClick
	 * then ignores the matching row.
	 */
	String feedbackUrl;
	String featureRequestUrl;
	String reportIssueUrl;
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

		context = this;

		// Without a configuration the screen still opens, but only the like and report rows do
		// anything.
		AppConfig config = AppConfigManager.getAppConfig(this);
		if (config != null) {
			this.feedbackUrl = config.getLinks().get("send-feedback");
			this.featureRequestUrl = config.getLinks().get("feature-request");
			this.reportIssueUrl = config.getLinks().get("report-issue");
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setNavigationIcon(toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		// Safe to call here only because setSupportActionBar has just installed the toolbar as the
		// action bar.
		getSupportActionBar().setTitle(R.string.page_feedback_title);

		// All four rows share this activity as their listener, and onClick tells them apart by
		// view id.
		RelativeLayout like = (RelativeLayout) findViewById(R.id.like);
		like.setOnClickListener(context);

		RelativeLayout suggest = (RelativeLayout) findViewById(R.id.suggest);
		suggest.setOnClickListener(context);

		RelativeLayout report = (RelativeLayout) findViewById(R.id.report);
		report.setOnClickListener(context);

		RelativeLayout feedback = (RelativeLayout) findViewById(R.id.feedback);
		feedback.setOnClickListener(context);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.like) {
			like();
		} else if (viewId == R.id.feedback) {
			if (this.feedbackUrl != null) {
				final String title = getResources().getString(R.string.page_feedback_send);
				OpenBrowser.navigateTo(context, this.feedbackUrl, title);
				// The flag is written only after navigateTo returns, and only when a URL was
				// present.
				Globals.saveBoolean("FEEDBACK_NEVER", true, context);
			}
		} else if (viewId == R.id.suggest) {
			if (this.featureRequestUrl != null) {
				final String title = getResources().getString(R.string.page_feedback_feature);
				OpenBrowser.navigateTo(context, this.featureRequestUrl, title);
				Globals.saveBoolean("FEEDBACK_NEVER", true, context);
			}
		} else if (viewId == R.id.report) {
			reportBug();
		}
	}

	public void goBack() {
		finish();
		transitionBack();
	}

	/**
	 * Logs the click and shows a dialog whose button opens the store page. FEEDBACK_NEVER is saved
	 * right after show() returns, before the user answers, so closing the dialog without tapping
	 * still sets it.
	 */
	public void like() {
		ChecklistLogger.event(context, "feedback", "like", "clicked", null);

		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.page_feedback_like))
			.setMessage(getResources().getString(R.string.page_feedback_popupMessage))
			.setPositiveButton(getResources().getString(R.string.page_feedback_popupButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String url = String.format(AppConfig.isGooglePlayDistribution() ? URL_GOOGLE_PLAY : URL_AMAZON_STORE, context.getPackageName());
					ChecklistLogger.event(context, "feedback", "like", url, null);
					if (!openPlayStore(url)) {
					}
				}
			}
		)
		.create()
		.show();

		Globals.saveBoolean("FEEDBACK_NEVER", true, context);
	}

	/**
	 * Both templates take the app package name in place of %s.
	 */
	public static final String URL_GOOGLE_PLAY = "http://play.google.com/store/apps/details?id=%s";
	public static final String URL_AMAZON_STORE = "http://www.amazon.com/gp/mas/dl/android?p=%s";
	/**
	 * Returns true only when startActivity succeeded. ActivityNotFoundException, raised when no
	 * app handles a VIEW of this URL, and any other exception are printed and give false.
	 * transitionInto runs only after a successful start.
	 */
	public boolean openPlayStore(String url) {
		boolean opened = false;
		try {
			Intent iMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(iMarket);
			transitionInto();
			opened = true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return opened;
	}

	/**
	 * Builds and sends the bug-report email. Without a configuration, the recipient, subject and
	 * body all stay empty and the mail app opens blank. FEEDBACK_NEVER is saved whether or not a
	 * mail app was found.
	 */
	public void reportBug() {
		String to = "", subject = "", body = "";
		AppConfig config = AppConfigManager.getAppConfig(this);
		if (config != null) {
			// The template holds resource names, not text: getIdentifier turns each name into a
			// string resource id in this package, and that string becomes the subject or body.
			TemplateConfiguration template = config.getTemplates().get("report-bug");
			to = template.getTo();

			String subject_string_name = template.getSubject();
			int subject_string_id = getResources().getIdentifier(subject_string_name, "string", getPackageName());
			subject = getResources().getString(subject_string_id);

			String body_string_name = template.getBody();
			int body_string_id = getResources().getIdentifier(body_string_name, "string", getPackageName());
			body = getResources().getString(body_string_id);

			// Only getPackageInfo's NameNotFoundException is caught here. When it is thrown, the
			// whole diagnostic block is skipped and the body is the template text alone.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
				String appVersion = pInfo.versionName;
				String packageName = pInfo.packageName;
				String language = User.getUserLanguage(context);
				String brand = Build.BRAND;
				String OSVersion = Build.VERSION.RELEASE;
				int SDK = Build.VERSION.SDK_INT;
				// Width and height are the default display's size in pixels, giving for example
				// "1080 x 1920".
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();
				String resolution = width + " x " + height;

				AppConfig appConfig = AppConfigManager.getAppConfig(context);

				// The settings key carries the debug prefix: with a prefix of "p-" the lookup key
				// becomes "p-config-current-url".
				String configKey = (appConfig == null ? "" : appConfig.getDebugPrefix()) + "config-current-url";
				String configUrl = appConfig.getSettings().get(configKey);
				String ip = getIPAddress(true);
				// Each {name} placeholder is filled by String.replace below. Any placeholder whose
				// value is missing stays in the mail as literal text, such as "{user.token}" for a
				// user without tokens.
				String userInfo =
					"Package: {app.package}\n" +
					"Version: {app.version}\n" +
					"Locale: {app.language}\n" +
					"Device: {device.version}\n" +
					"IP: {device.ip}\n" +
					"OS Version: {os.version}\n" +
					"SDK Version: {sdk.version}\n" +
					"Resolution: {device.resolution}\n" +
					"Config file: {config.url}\n" +
					"Debug: {app.debug}\n" +
					"Username:{user.username}\n" +
					"Account id: {user.accountId}\n" +
					"User token: {user.token}\n" +
					"Expires: {user.expires}\n" +
					"Facebook: {user.facebook}";
				userInfo = userInfo.replace("{app.package}", packageName);
				userInfo = userInfo.replace("{app.version}", appVersion);
				userInfo = userInfo.replace("{app.language}", language);
				userInfo = userInfo.replace("{device.version}", brand);
				userInfo = userInfo.replace("{device.ip}", ip);
				userInfo = userInfo.replace("{os.version}", OSVersion);
				userInfo = userInfo.replace("{sdk.version}", String.valueOf(SDK));
				userInfo = userInfo.replace("{device.resolution}", resolution);
				userInfo = userInfo.replace("{app.debug}", AppConfig.isDebug() ? "DEBUG" : "PROD");
				// A missing config URL leaves {config.url} in place and is only logged.
				if (configUrl != null) {
					userInfo = userInfo.replace("{config.url}", configUrl);
				} else {
					Log.e("Feedback.reportBug", "configUrl is empty. Key:" + configKey);
				}

				User user = User.getInstance(context);
				if (user != null) {
					if (user.getToken() != null) {
						Token token = user.getToken();
						if (!StringUtils.isEmpty(token.getUsername())) {
							// The password itself is never written out, only whether it exists:
							// "name:xxx" when a password is stored, "name:---" otherwise.
							String username = user.getToken().getUsername() + ":" + (user.getToken() != null && !StringUtils.isEmpty(user.getToken().getPassword()) ? "xxx" : "---");
							userInfo = userInfo.replace("{user.username}", username);
						}
						if (!StringUtils.isEmpty(token.getAccountId())) {
							userInfo = userInfo.replace("{user.accountId}", user.getToken().getAccountId());
						}

						if (!StringUtils.isEmpty(token.getAccessToken())) {
							// Debug builds show both tokens in full, while other builds mask them
							// as xxx and yyy. An empty part becomes "---", so a production user
							// with only an access token gets "xxx:---".
							String sToken = StringUtils.isEmpty(user.getToken().getAccessToken()) ? "---" : (AppConfig.isDebug() ? user.getToken().getAccessToken() : "xxx");
							sToken += ":";
							sToken += StringUtils.isEmpty(user.getToken().getRefreshToken()) ? "---" : (AppConfig.isDebug() ? user.getToken().getRefreshToken() : "yyy");
							userInfo = userInfo.replace("{user.token}", sToken);
						}

						if (token.getExpires() != null) {
							// The expiry is passed to Date(long), so it is read as milliseconds
							// since the epoch.
							userInfo = userInfo.replace("{user.expires}", new Date(user.getToken().getExpires()).toString());
						}
					}
					if (user.getFacebookConnection() != null) {
						userInfo = userInfo.replace("{user.facebook}", StringUtils.isEmpty(user.getFacebookConnection().getId()) ? "---" : user.getFacebookConnection().getId());
					}
				}

				// The defaults of -9999, false and "" mark values that were never stored.
				String privateValues = "\nLast page:" + Globals.getLong("LAST_PAGE", -9999L, context) + ":";
				privateValues += "\nBC:" + Globals.getBoolean("BAD_CREDENTIALS", false, context) + ":\nTrail:\n" + Globals.getString("BAD_CREDENTIALS_TRAIL", "", context);
				privateValues += "\nGCM:\n" + Globals.getString("GCM_TOKEN", "", context) + "\n:\n" + Globals.getString("SUBSCRIBER_ID", "", context) + "\n:\n" + Globals.getLong("LAST_CHANGE", -9999L, context);
				userInfo += privateValues;

				// The diagnostics follow the template body directly, with no separator added.
				body += userInfo;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Feedback.reportBug", e.getMessage());
			}
		}

		// With an empty recipient the URI is just "mailto:", so the user fills in the address.
		Uri uri = Uri.parse(String.format("mailto:%s", to));

		// ACTION_SENDTO with a mailto URI targets email apps. When none is installed,
		// startActivity throws ActivityNotFoundException and a toast replaces the transition.
		Intent sendEmail = new Intent(Intent.ACTION_SENDTO, uri);
		sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendEmail.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(sendEmail);
			transitionInto();
		} catch (ActivityNotFoundException ane) {
			showToast(R.string.errors_noEmailClient);
		}

		Globals.saveBoolean("FEEDBACK_NEVER", true, context);
	}

	/**
	 * Walks every interface and address in enumeration order, skipping loopback. With useIPv4 it
	 * returns the first address without a colon. Otherwise it returns the first address with one,
	 * upper-cased, with any %zone suffix cut off, so "fe80::1%wlan0" becomes "FE80::1". It returns
	 * "" when nothing matches or any exception occurs. reportBug passes true.
	 */
	public String getIPAddress(boolean useIPv4) {
		String sAddr = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						sAddr = addr.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':')<0;

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
			// Reset because sAddr still holds the last non-matching address seen in the loop.
			sAddr = "";

		} catch (Exception ex) { sAddr = ""; } // eat exceptions
		return sAddr;
	}

}
