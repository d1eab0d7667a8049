/*
 * Shows web content in a WebView inside a toolbar activity, opening a bundled asset page named by
 * the launch intent, a saved WebView state or a configured start URL. The nested WebClient decides
 * where each navigation goes: app links and schemes such as tel, sms, mailto, geo, market and
 * vnd.youtube are handed to other activities, while everything else stays in the WebView. Its
 * lastUrl field lets about:blank replay the previous target. The nested ChromeClient answers
 * geolocation prompts, parking the callback and origin in activity fields until
 * onRequestPermissionsResult supplies the user's answer. Page start and finish drive a refresh
 * menu item's loading state, and pause and resume are forwarded to the WebView and the cookie sync
 * manager.
 */
package com.mivorio.dev22397.app273762;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Website151565 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult treats the prompt as granted only when every returned entry is
	 * granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so a single checker serves every instance of this activity; isParentReachable passes
	 * it this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityHelper only while it still holds
	 * -1.
	 */
	int styleId = -1;
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int unusedIndex = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website151565_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When true, handleUrl skips the sms/smsto branch and sends non-web schemes not caught earlier
	 * through IntentFactory.toExternalUri to a browser; web URIs still load in the WebView.
	 */
	private boolean openLinksExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can still show
	 * the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler, which denies
	 * every request while this is false.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback and origin across the asynchronous permission
	 * request; both must be non-null for onRequestPermissionsResult to answer, and it clears them
	 * afterwards.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		if (styleId == -1) {
			styleId = ActivityHelper.getActivityId(this);
		}


		setToolbarTitle(R.string.Website151565_activity_title);

		// The sync manager must exist before getInstance is called in onPageFinished, onPause and
		// onResume, which would otherwise throw.
		CookieSyncManager.createInstance(this);



		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points HTML5 database storage at the app's private databases directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/"
				+ getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie switch exist only from API 21, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}


		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons are always hidden, so when zoom is enabled it works by pinch
		// gesture only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		// Downloads are handed to another app as ACTION_VIEW with the server's MIME type; if no
		// app claims that pair, IntentUtils.openUrl retries with the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					IntentUtils.openUrl(
							webView.getContext(),
							url
					);
				}
			}
		});






		// Load the initial page
		Intent launchIntent = getIntent();
		String content_url;
		if (launchIntent != null) {
			content_url = launchIntent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
		} else {
			content_url = "";
		}
		if ((content_url != null) && !content_url.equals("")) {
			String urlFinal = "file:///android_asset/Website151565" + content_url;
			webView.loadUrl(urlFinal);
}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website151565_webview_content));

		}

	}

	private final class WebClient extends WebViewClient {

		WebClient () {

		}

		/**
		 * Last URL this client handled or handed off, replayed when the page navigates to
		 * about:blank.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is recorded before the attempt, so a failed launch is still replayed; any
		 * exception from building or starting the intent becomes a toast and a false result.
		 */
		private boolean launchUri (Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentUtils.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * An errMsg of 0 suppresses the failure toast.
		 */
		private boolean launchIntent (String action, Uri uri, int errMsg) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errMsg != 0) {
					Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the navigation is consumed here and false to let the WebView load it.
		 * The check order matters: app links win over everything, tel is handled even in external
		 * mode, and sms/smsto only outside it.
		 */
		private boolean handleUrl (WebView wv, Uri uri) {
			String scheme = uri.getScheme();
			String uriStr = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Website151565.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The tel URI is converted to a dial URI first; ACTION_DIAL opens the dialer
				// without placing the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!openLinksExternally) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Any exception from the conversion or the open attempt lands in the empty catch,
			// after which the branches below pick a toast; web URIs reach them only if isWebUri
			// itself threw.
			if (openLinksExternally) {
				Uri alternateUri = null;
				String alternateUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						// let the WebView handle it
						lastUrl = uriStr;
						return false;
					}
					alternateUri = IntentFactory.toExternalUri(uri);
					alternateUrl = alternateUri.toString();
					// attempt to open a browser with the alternate
					try {
						IntentUtils.openUrl(
								wv.getContext(),
								alternateUrl
						);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = alternateUrl;
					return true;

					// failed to generate or open an alternate
				} catch (Exception ignore) {
				}
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
				} else if (null != alternateUri) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(alternateUri)), Toast.LENGTH_SHORT).show();
					lastUrl = alternateUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriStr;
				return true;

			}

			// The WebKit asset base URL is always left to the WebView's default loading.
			if ("file:///android_asset/webkit/".equals(uriStr)) {
				// let the WebView load it in the default way
				return false;
			}

			// Example: after a tel link, lastUrl is "tel:…", so about:blank re-dispatches it
			// through handleUrl and the dialer opens again; for an http URL the WebView simply
			// reloads it.
			if ("about:blank".equalsIgnoreCase(uriStr)) {
				// process about:blank by loading the previous URL again
				Uri orig = Uri.parse(lastUrl);

				boolean special = false;
				if (null != orig) {
					String origScheme = orig.getScheme();
					special = "mivorio".equals(origScheme)
						|| "tel".equals(origScheme)
						|| "mailto".equals(origScheme)
						|| "geo".equals(origScheme)
						|| "market".equals(origScheme)
						|| "vnd.youtube".equals(origScheme)
						|| "sms".equals(origScheme)
						|| "smsto".equals(origScheme)
					;
				}
				if (special) {
					handleUrl(wv, orig);
					return true;
				}
				wv.loadUrl(lastUrl);
				return true;
			}

			lastUrl = uriStr;
			return false;
		}

		/**
		 * API 24+ variant; both overloads funnel into handleUrl so the routing stays in one place.
		 */
		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
			return handleUrl(wv, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, String url) {
			// A null or empty URL is swallowed so the WebView does not navigate.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(wv, uri);
		}

		@Override
		public void onLoadResource (WebView view, String url) {

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			setRefreshItemLoading();

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}



	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Each invoke passes false as the third argument, so the WebView does not retain the
		 * decision and asks again on later requests.
		 */
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			int checkFineLoc = android.support.v4.content.ContextCompat.checkSelfPermission(Website151565.this, Manifest.permission.ACCESS_FINE_LOCATION);
			int checkCoarseLoc = android.support.v4.content.ContextCompat.checkSelfPermission(Website151565.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			// Both permissions must already be granted to answer immediately.
			if ((checkFineLoc == PackageManager.PERMISSION_GRANTED) && (checkCoarseLoc == PackageManager.PERMISSION_GRANTED)) {
				// Permissions have already been granted
				callback.invoke(origin, true, false);
				return;
			}

			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If Android advises a rationale for either permission, a dialog explains first; OK
			// requests the permissions, while Cancel or dismissing the dialog denies the stashed
			// callback.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website151565.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website151565.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					) {
				// Show the prompt and provide an explanation to the user
				// then request the geolocation permission
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website151565.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website151565.this);


				builder
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
			} else {
				// request the permissions without an explanation
				ActivityCompat.requestPermissions(Website151565.this, locationPermissions, 1);
			}
		}
	}





    /**
     * Captures the refresh item for the loading indicator; if a page started loading before the
     * menu existed, the indicator is switched on now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			setRefreshItemLoading();
		}
	    return super.onCreateOptionsMenu(menu);
	}
	
	protected final void setRefreshItemLoading () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	


	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first and leaves the activity only when there is no
	    // earlier page.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (webView.canGoBack()) {
		        webView.goBack();
		        return true;
		    }   
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			// Consumes the refresh selection even when the WebView is null.
			return true;


	    	default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
    public void onSaveInstanceState(Bundle outState) {
    		// Stores the WebView history in the bundle that onCreate passes to restoreState.
    		webView.saveState(outState);
    }

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Results for other request codes, or with no pending prompt, are left to the superclass.
		if ((requestCode != 1)
				|| (pendingGeoCallback == null)
				|| (pendingGeoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean granted = true;
		// An empty result, as happens when the request is interrupted, counts as a denial.
		if (grantResults.length > 0) {
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		} else {
			granted = false;
		}
		// Answers the prompt once and clears the pending pair so a later result is ignored.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod (String name) {
		// WebView.onPause and onResume are looked up at runtime; when lookup or call fails, the
		// lifecycle step is skipped silently.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException ignore) {

			} catch (IllegalAccessException ignore) {
			} catch (InvocationTargetException ignore) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");

		// Cookie syncing stops while the activity is in the background and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() { super.onStart(); }

	@Override
	protected void onStop() { super.onStop(); }

	@Override
	protected void onDestroy() { super.onDestroy(); }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

}
