/*
 * Shows a page in a WebView inside a toolbar activity and decides, link by link, whether the
 * WebView loads a URL or another app opens it. UrlLoadingClient routes each navigation through
 * handleUrlOverride, and ChromeEventClient handles geolocation prompts and storage quota. A
 * geolocation prompt that needs a permission is parked in pendingGeoCallback and pendingGeoOrigin
 * until a dialog button or onRequestPermissionsResult answers it. pageLoading and refreshItem tie
 * page loads to the refresh menu item's action view, which is expanded while loading and collapsed
 * when done. onCreate installs both clients and settings before the first load, so the first
 * navigation already goes through them.
 */
package com.mivorio.dev22397.app273762;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website151546 extends MivorioActivity {
	/**
	 * Shared by every instance; isParentReachable asks it whether "material" is reachable from
	 * this activity.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult matches that same code.
	 */
	private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	/**
	 * -1 marks an unresolved value; onCreate fills it from ActivityHelper only in that case.
	 */
	int themeId;
	WebView webView;
	/**
	 * Set only in onCreateOptionsMenu, so it stays null until the menu exists and every use checks
	 * for null.
	 */
	MenuItem refreshItem;

	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(com.mivorio.dev22397.app273762.R.array.activity_000_classes));
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return (themeHelper.isReachable(this, "material"));
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int pendingState = -1;
	/**
	 * When true, sms links skip the in-app branch and any non-web URL goes to the external-open
	 * branch of handleUrlOverride.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted to onPageFinished, so a menu built mid-load can still show the
	 * refresh indicator.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt that is still waiting for an answer; onRequestPermissionsResult
	 * answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	public Website151546() {
		super();
		this.themeId = -1;
		this.openExternally = false;
		this.geolocationEnabled = true;
		this.zoomEnabled = true;
	}

	private final class ChromeEventClient extends WebChromeClient {
		/**
		 * Answers at once when location is disabled (deny) or when both permissions are already
		 * held (allow, with false telling WebView not to retain it). Otherwise it parks the
		 * callback and either explains first in a dialog or asks the system directly, and the
		 * answer arrives later.
		 */
		public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (Website151546.this.geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website151546.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Website151546.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
					return;
				}
				// Remember the request so the permission result can answer it later
				Website151546.this.pendingGeoCallback = callback;
				Website151546.this.pendingGeoOrigin = origin;
				if ((ActivityCompat.shouldShowRequestPermissionRationale(Website151546.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Website151546.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
					String message = Website151546.this.getString(com.mivorio.dev22397.app273762.R.string.location_permission_request);
					DialogInterface.OnClickListener useLocationClickHandler = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// One listener serves both buttons. The negative button denies; the
							// positive button asks the system for permission.
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									Website151546.this.pendingGeoCallback.invoke(Website151546.this.pendingGeoOrigin, false, false);
									return;
								}
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Website151546.this, locationPermissions, 1);
									return;
								}
							}
						}
					};

					// Dismissing the dialog without a button counts as Cancel, so the page gets a
					// denial instead of waiting.
					DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Website151546.this.pendingGeoCallback.invoke(Website151546.this.pendingGeoOrigin, false, false);
						}
					};
					new android.support.v7.app.AlertDialog.Builder(Website151546.this).setMessage(message).setPositiveButton(android.R.string.ok, useLocationClickHandler).setNegativeButton(android.R.string.cancel, useLocationClickHandler).setOnCancelListener(cancelHandler).create().show();
				} else {
					ActivityCompat.requestPermissions(Website151546.this, locationPermissions, 1);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}
	}

	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * Last URL the client recorded; the about:blank branch parses it again to re-dispatch it.
		 * It starts empty.
		 */
		String currentUrl;

		UrlLoadingClient() {
			this.currentUrl = "";
		}

		/**
		 * Records the URI as currentUrl before trying, even if the launch fails. It returns true
		 * once the activity starts; on any exception it shows a short toast, unless the resource
		 * id is 0, and returns false.
		 */
		private boolean startActivityWithFallback(String action, Uri intentUri, int stringResourceId) {
			this.currentUrl = intentUri.toString();
			try {
				Intent intent = new Intent(action, intentUri);
				Website151546.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (stringResourceId != 0) {
					Toast.makeText(Website151546.this.getApplicationContext(), stringResourceId, 0).show();
				}
			}
			return false;
		}

		/**
		 * Used for sms and smsto, where IntentUtils builds the intent from the URI and its scheme;
		 * a failure shows the no-app toast.
		 */
		private boolean launchIntentFromUri(Uri intentUri, String scheme) {
			this.currentUrl = intentUri.toString();
			try {
				Intent intent = IntentUtils.createIntent(intentUri, scheme);
				Website151546.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Website151546.this.getApplicationContext(), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_url, 0).show();
			}
			return false;
		}

		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			boolean handlesPhoneCalls = false;
			// App links are consumed even when opening fails, so the WebView never tries to load
			// them itself.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Website151546.this, uri)) {
					Toast.makeText(Website151546.this.getApplicationContext(), Website151546.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(uri) }), 0).show();
				}
				this.currentUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// DIAL opens the dialer with the number filled in; it does not place the call.
				startActivityWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), com.mivorio.dev22397.app273762.R.string.dialer_not_available);
				return true;
			}
			// sms links take this path only while openExternally is false; otherwise they reach
			// the external branch below.
			if (!(Website151546.this.openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentFromUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				startActivityWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), com.mivorio.dev22397.app273762.R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startActivityWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startActivityWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startActivityWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_url);
				return true;
			}
			// In this mode web URLs still load in the WebView. Other URLs are converted by
			// IntentFactory.toExternalUri and opened through IntentUtils.openUrl.
			if (Website151546.this.openExternally) {
				Uri baseUri = null;
				String encodedUri = null;
				boolean resolved = false;
				try {
					if (UriUtils.isWebUri(uri)) {
						this.currentUrl = uriString;
						return false;
					}
					baseUri = IntentFactory.toExternalUri(uri);
					encodedUri = baseUri.toString();
					resolved = true;
				} catch (Exception ex) {
				}
				// If conversion threw, resolved stays false and only the failure toasts below run.
				if (resolved) {
					try {
						try {
							IntentUtils.openUrl(view.getContext(), encodedUri);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Website151546.this.getApplicationContext(), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_url, 0).show();
						}
						// Also reached after the inner ActivityNotFoundException is caught, so the
						// URL still counts as handled.
						this.currentUrl = encodedUri;
						return true;
					} catch (Exception ex) {
					}
				}
				// The external URL could not be opened: report which address failed
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(Website151546.this.getApplicationContext(), Website151546.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.getDisplayName(uri)) }), 0).show();
				} else {
					// When conversion succeeded, the toast names the converted URI rather than the
					// original.
					if (baseUri != null) {
						Toast.makeText(Website151546.this.getApplicationContext(), Website151546.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(baseUri) }), 0).show();
						this.currentUrl = encodedUri;
						return true;
					}
					Toast.makeText(Website151546.this.getApplicationContext(), Website151546.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(uri) }), 0).show();
				}
				this.currentUrl = uriString;
				return true;
			}
			// The WebKit asset directory loads in place.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// Re-dispatch the last URL if it used a scheme handled outside the WebView
				Uri uriForCurrentUrl = Uri.parse(this.currentUrl);
				if (uriForCurrentUrl != null) {
					String scheme2 = uriForCurrentUrl.getScheme();
					handlesPhoneCalls = "mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2);
				}

				if (handlesPhoneCalls) {
					// The recursive call receives a URI whose scheme is one of the listed ones,
					// never about:blank, so it cannot re-enter this branch.
					handleUrlOverride(view, uriForCurrentUrl);
					return true;
				}
				view.loadUrl(this.currentUrl);
				return true;
			}
			this.currentUrl = uriString;
			return false;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			// Clears the loading state and collapses the refresh action view, then flushes cookies
			// through CookieSyncManager.
			Website151546.this.pageLoading = false;
			if (Website151546.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Website151546.this.refreshItem);
			}
			android.webkit.CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap icon) {
			// Paired with onPageFinished; the action view stays expanded until the page finishes.
			Website151546.this.pageLoading = true;
			Website151546.this.showRefreshing();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and later use this overload; both overloads funnel into handleUrlOverride.
			return handleUrlOverride(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, never loaded, and is still recorded as the current
			// URL.
			if ((url == null) || (url.equals(""))) {
				this.currentUrl = url;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(url));
		}
	}

	// Calls a no-argument WebView method by name, ignoring it when unavailable
	private void invokeWebViewMethod(String methodName) {
		// An exception thrown by the method itself arrives as InvocationTargetException and is
		// ignored as well.
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	/**
	 * The expanded action view serves as the loading indicator; onPageFinished collapses it.
	 */
	protected final void showRefreshing() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev22397.app273762.R.string.Website151546_activity_title);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Clients and settings are installed before any load. The content is then chosen in order: a
	 * NAVIGATION_PAGE extra appended to the asset path, else the saved WebView state, else the URL
	 * from the string resource.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.themeId == -1) {
			this.themeId = ActivityHelper.getActivityId(this);
		}

		setToolbarTitle(com.mivorio.dev22397.app273762.R.string.Website151546_activity_title);
		android.webkit.CookieSyncManager.createInstance(this);

		this.webView = ((WebView) findViewById(com.mivorio.dev22397.app273762.R.id.webView1));
		this.webView.setWebChromeClient(new ChromeEventClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new UrlLoadingClient());

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory, with the path built from the
		// package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content compatibility and third-party cookies are set only on API 21 and later.
		if (Build.VERSION.SDK_INT >= 21) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives zoom and the wide viewport, while the on-screen zoom buttons are always
		// hidden.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download goes to an app that can view its MIME type; if none exists,
		// IntentUtils.openUrl opens the URL instead.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Website151546.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(Website151546.this.webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
		}
		if ((navigationPage != null) && (!navigationPage.equals(""))) {
			String url = "file:///android_asset/Website151546" + navigationPage;
			this.webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(com.mivorio.dev22397.app273762.R.string.Website151546_webview_content));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.mivorio.dev22397.app273762.R.menu.webview_options_menu, menu);
		// Captured here because a page may start loading before the menu exists; pageLoading
		// catches that case.
		this.refreshItem = menu.findItem(com.mivorio.dev22397.app273762.R.id.refresh);
		if (this.pageLoading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the default behaviour runs only when there is
		// no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == com.mivorio.dev22397.app273762.R.id.refresh) {
			if (this.webView != null) {
				this.webView.reload();
			}
			// The refresh press is consumed even when there is no WebView to reload.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing while the activity is hidden; onResume
		// reverses both steps.
		invokeWebViewMethod("onPause");
		android.webkit.CookieSyncManager.getInstance().stopSync();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean success = true;
		// Only request code 1 with a parked prompt is handled here. Location is allowed only when
		// every result is granted, so {GRANTED, DENIED} gives false, and an empty result array
		// also counts as a denial. Clearing the fields afterwards stops a later result from
		// reusing them.
		if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
			// Location is allowed only when every requested permission was granted
			if (grantResults.length > 0) {
				int grantResult = grantResults.length;
				for (int i = 0; i < grantResult; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			} else {
				success = false;
			}
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, success, false);
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's history into the bundle, which onCreate restores when no page extra
		// is given.
		this.webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		// The layout must contain webView1, which onCreate looks up and configures.
		setContentView(com.mivorio.dev22397.app273762.R.layout.webview_main);
	}
}
