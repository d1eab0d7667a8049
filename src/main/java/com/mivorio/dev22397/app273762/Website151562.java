/*
 * Shows web content in a WebView and decides, link by link, whether the page loads inside it or
 * goes to another app. onCreate sets up the WebView with a ChromeClient and a PageClient, then
 * loads an asset page named in an intent extra, the saved state, or a URL from a string resource,
 * in that order. PageClient.handleUrl sends dial, sms, mail, map, market and video schemes out as
 * intents and remembers the last URL so that an about:blank load can replay it. ChromeClient
 * answers geolocation prompts and keeps the callback until onRequestPermissionsResult settles it.
 * The loading flag lets the refresh menu item show progress even when the menu is built after a
 * load has started.
 */
package com.mivorio.dev22397.app273762;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import java.lang.reflect.Method;

public class Website151562 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * A value of -1 means unset; onCreate then replaces it with
	 * ActivityHelper.getActivityId(this).
	 */
	int windowColor = -1;
	private int pendingState = -1;
	/**
	 * Only set here, so sms and smsto links take the openExternalIntent branch of handleUrl
	 * instead of the external-link branch.
	 */
	private boolean externalLinks = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to
	 * restore the refresh indicator.
	 */
	private boolean loading = false;
	/**
	 * While false, ChromeClient denies every location prompt and onCreate leaves WebView
	 * geolocation off.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the prompt's callback and origin between the permission request and its asynchronous
	 * result.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both are requested together under request code 1, which onRequestPermissionsResult checks
	 * for.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	private final class ChromeClient extends WebChromeClient {

		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated need, e.g. an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// The last argument false means WebView does not remember the denial, so the page
				// can prompt again.
				callback.invoke(origin, false, false);
				return;
			}

			// Both permissions must already be granted to allow access without asking the user.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151562.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Website151562.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before asking, because the answer comes later through
			// onRequestPermissionsResult.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			if (ActivityCompat.shouldShowRequestPermissionRationale(Website151562.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website151562.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The positive and negative buttons share this listener, so the button id
						// decides between requesting and denying.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website151562.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				// Dismissing the dialog by back or outside tap also denies, so the page gets an
				// answer.
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Website151562.this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler).create().show();
			} else {
				ActivityCompat.requestPermissions(Website151562.this, locationPermissions, 1);
			}
		}
	}

	private final class PageClient extends WebViewClient {
		String lastUrl = "";

		public void onLoadResource(WebView view, String url) {
			return;
		}

		public void onPageFinished(WebView view, String url) {
			loading = false;
			// Collapsing the action view stops the progress display that showRefreshing started.
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Writes the cookies gathered during the load to storage.
			CookieSyncManager.getInstance().sync();
		}

		public void onPageStarted(WebView view, String url, Bitmap icon) {
			loading = true;
			showRefreshing();
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/**
		 * Newer WebView versions call this overload with a parsed Uri; both overloads end in
		 * handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and blocked by returning true, so WebView does not
			// load it.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the app handled the link itself and false when WebView should load it;
		 * it sets lastUrl on most paths.
		 */
		private boolean handleUrl(WebView view, Uri url) {

			String scheme = url.getScheme();
			String urlString = url.toString();

			// App links are checked before any scheme test, and failure to open them shows a toast
			// but still blocks loading.
			if (UriUtils.isAppLink(url)) {
				if (!IntentUtils.openAppLink(Website151562.this, url))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
				lastUrl = url.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL only fills in the number in the dialer; it does not place the call.
				startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(IntentFactory.prepareUri(url, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				Uri newUrl = null;
				String newUrlString = null;
				try {
					if (UriUtils.isWebUri(url)) {
						lastUrl = urlString;
						return false;
					}
					newUrl = IntentFactory.toExternalUri(url);
					newUrlString = newUrl.toString();
					try {
						IntentUtils.openUrl(view.getContext(), newUrlString);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrlString;
					return true;
				} catch (Exception ex) {
				}

				if (UriUtils.isWebUri(url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(url))), Toast.LENGTH_SHORT).show();
				} else if (newUrl != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(newUrl)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrlString;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = urlString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Re-dispatch the last special-scheme link, otherwise reload the last page
				Uri uri = Uri.parse(lastUrl);
				boolean handleRequest = false;
				if (uri != null) {
					String scheme1 = uri.getScheme();
					if ("mivorio".equals(scheme1) || "tel".equals(scheme1)
						|| "mailto".equals(scheme1) || "geo".equals(scheme1)
						|| "market".equals(scheme1) || "vnd.youtube".equals(scheme1)
						|| "sms".equals(scheme1) || "smsto".equals(scheme1))
					{
						handleRequest = true;
					}
				}

				if (handleRequest)
					handleUrl(view, uri);
				else
					view.loadUrl(lastUrl);

				return true;
			}

			// Any other URL is remembered and left to WebView to load.
			lastUrl = urlString;
			return false;
		}

		private boolean openExternalIntent(Uri data, String scheme)
		{
			// lastUrl is set before the attempt, so it records the link even if no app can take
			// it.
			lastUrl = data.toString();
			try {
				Intent intent = IntentUtils.createIntent(data, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startIntent(String action, Uri data, int error)
		{
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				// An error id of 0 means no toast; handleUrl returns true whatever this returns.
				if (error != 0)
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (windowColor == -1)
			windowColor = ActivityHelper.getActivityId(this);

		setToolbarTitle(R.string.Website151562_activity_title);
		{
			// Created before any load, because onPageFinished, onPause and onResume call
			// CookieSyncManager.getInstance().
			CookieSyncManager.createInstance(this);
			this.webView = (WebView) findViewById(R.id.webView1);
			this.webView.setWebChromeClient(new ChromeClient());
			if (geolocationEnabled)
				this.webView.getSettings().setGeolocationEnabled(true);
			this.webView.setWebViewClient(new PageClient());
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			this.webView.getSettings().setLightTouchEnabled(true);
			this.webView.getSettings().setDatabaseEnabled(true);
			// Stores web database files in the app's own databases folder.
			this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
			this.webView.getSettings().setDomStorageEnabled(true);
			// From API 21, mixed content runs in compatibility mode and third-party cookies are
			// accepted.
			if (Build.VERSION.SDK_INT >= 21) {
				this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
			}

			if (Build.VERSION.SDK_INT > 7)
				this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			// The single zoomEnabled flag drives all zoom and viewport settings; on-screen zoom
			// buttons stay hidden, so zooming is by pinch only.
			this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
			this.webView.getSettings().setDisplayZoomControls(false);
			this.webView.getSettings().setSupportZoom(zoomEnabled);
			this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
			this.webView.getSettings().setUseWideViewPort(zoomEnabled);

			this.webView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
											String contentDisposition, String mimetype,
											long contentLength) {
					// Downloads open in an app that can view the MIME type; if none exists,
					// IntentUtils.openUrl gets the URL instead.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimetype);
					try {

						startActivity(intent);
					}
					catch (ActivityNotFoundException e) {

						IntentUtils.openUrl(webView.getContext(), url);
					}
				}
			});

			String navigationPage = "";
			Intent navigationIntent = getIntent();
			if (navigationIntent != null)
				navigationPage = navigationIntent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
			if (navigationPage != null && !navigationPage.equals("")) {
				String url = "file:///android_asset/Website151562" + navigationPage;
				webView.loadUrl(url);
			}
			else if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Website151562_webview_content));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks WebView history and leaves the activity only when no earlier page
		// remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether the parent screen can be reached, using the
		// "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website151562_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onStart() {
        super.onStart();
    }

	@Override
	protected void onStop() {
        super.onStop();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onPause() {
		super.onPause();
		// Pauses WebView through reflection; after that, cookie syncing stops until onResume
		// starts it again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves WebView history into the bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	/**
	 * Calls the named no-argument WebView method by reflection and ignores a missing method or any
	 * failure in the call.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null)
			return;
		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	protected final void showRefreshing() {
		// Expands the refresh item's action view to show a load in progress; it does nothing
		// before the menu exists.
		if (this.refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be built after a load has begun, so a load in progress is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) showRefreshing();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.refresh) {

			// Reloads the current page, which fires onPageStarted and shows the progress display
			// again.
			if (webView != null) webView.reload();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a stored callback and origin is handled here; other results go
		// to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, as when the request is cancelled, counts as denied; otherwise
		// every entry must be granted.
		boolean allGranted = false;
		if (grantResults.length > 0) {
			allGranted = true;
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		// Cleared so that a later result cannot answer the same prompt twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
}
