/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, a saved WebView state,
 * or a default URL from resources, in that order of preference. Link clicks pass through
 * WebClient.handleUrlLoading, which sends phone, SMS, mail, map, store, video and app links to
 * other apps through intents and lets ordinary pages load in place. ChromeClient links site
 * geolocation prompts to runtime permission requests under request code 1, holding the pending
 * callback and origin in fields until onRequestPermissionsResult answers. Page start and finish
 * events set the loading flag and expand or collapse the refresh menu item, while onPause and
 * onResume pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev22397.app273762;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

public class Website151547 extends MivorioActivity {

	/**
	 * Assigned in onCreate; the lifecycle, key and save-state methods use it without a null check,
	 * so they rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, which can happen after the first page has started
	 * loading, so every use checks for null.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means not yet set; onCreate fills it from ActivityHelper only while it still holds -1.
	 */
	int parentId = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	private int spareIndex = -1;
	private boolean useFallbackHandling = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and the prompt handler denies every
	 * origin at once.
	 */
	private boolean geolocationEnabled = true;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the geolocation request while the runtime permission dialog is open;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Fine and coarse location are always requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (parentId == -1)
			parentId = ActivityHelper.getActivityId(this);
		setToolbarTitle(R.string.Website151547_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are only set on Lollipop and later, where
		// these calls exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when zoom is enabled, leaving pinch zoom.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView; the URL and MIME type go to any app that handles
		// ACTION_VIEW, and if none exists the URL is handed to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		            String contentDisposition, String mimetype,
		            long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException ex) {
		        	IntentUtils.openUrl(webView.getContext(), url);
		        }
		    }
		});

		String nav = "";
		Intent i = getIntent();
		if (i != null)
			nav = i.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");

		if (nav != null && !nav.equals("")) {
			String navUrl = "file:///android_asset/Website151547" + nav;
			webView.loadUrl(navUrl);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Website151547_webview_content));
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Only request code 1 is handled here, and only while a geolocation prompt is waiting; any
	 * other case goes to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (geoCallback == null || geoOrigin == null) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}
				boolean ok = true;
				// Every result must be granted; an empty result array, as on an interrupted
				// request, counts as denied.
				if (grantResults.length > 0) {
					for (int r : grantResults) {
						if (r != PackageManager.PERMISSION_GRANTED) {
							ok = false;
							break;
						}
					}
				} else {
					ok = false;
				}
				// Passing false for retain means the WebView will ask again on the next prompt
				// instead of remembering the answer.
				geoCallback.invoke(geoOrigin, ok, false);
				geoCallback = null;
				geoOrigin = null;
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Call a method on the WebView and catch the possible errors.
	 * 
	 * @param methodName name of the method to call.
	 */
	private void invokeWebViewMethod(final String methodName) {
		// Calls a public no-argument WebView method by name through reflection; a missing method
		// or a failure inside it is silently ignored.
		if (webView == null)
			return;

		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (final NoSuchMethodException e) {
		} catch (final IllegalAccessException e) {
		} catch (final InvocationTargetException e) {
		}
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
		return getString(R.string.Website151547_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		
		// If a page started before the menu existed, startRefreshAnimation had nothing to expand,
		// so it is started here.
		if (loading)
			startRefreshAnimation();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only leaves the activity when there is no page
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null)
				webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The state saved here is what onCreate restores when no navigation extra is present.
		webView.saveState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused by name through invokeWebViewMethod, and cookie syncing stops
		// until onResume restarts it.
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
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Expanding the refresh item's action view shows the loading indicator; it does nothing until
	 * the menu has been created.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// If both permissions are already held, the site is allowed at once without any
			// dialog.
			if (ContextCompat.checkSelfPermission(Website151547.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website151547.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				// Stored before asking, because the answer arrives later in
				// onRequestPermissionsResult.
				geoCallback = callback;
				geoOrigin = origin;
				// When a rationale is due, a dialog explains the request first: OK starts the
				// permission request, while Cancel or dismissing the dialog denies the site.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website151547.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website151547.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					final String msg = getString(R.string.location_permission_request);
					// the same listener handles both dialog buttons
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website151547.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
						}
					};
					new android.support.v7.app.AlertDialog.Builder(Website151547.this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setNegativeButton(android.R.string.cancel, buttonListener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						})
						.create()
						.show();
				} else {
					ActivityCompat.requestPermissions(Website151547.this, locationPermissions, 1);
				}
			}
		}
	}

	private final class WebClient extends WebViewClient {
		
		/**
		 * API 24 and later call this overload; it converts the request to a Uri and shares the
		 * same handling as the string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is blocked from loading and recorded as the last URL.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Cookies are flushed to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/**
		 * The last URL this client handled or passed to another app; the about:blank branch in
		 * handleUrlLoading replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true once the activity starts; any exception shows the given message, unless its
		 * id is 0, and returns false. Callers ignore the result and report the URL as handled
		 * either way.
		 */
		private boolean startIntentForUri(String act, Uri uri, int msgResId)
		{
			lastUrl = uri.toString();
			try {
				Intent in = new Intent(act, uri);
				startActivity(in);
				return true;
			} catch (Exception ex6) {
				if (msgResId != 0)
					Toast.makeText(getApplicationContext(), msgResId, Toast.LENGTH_SHORT).show();
				return false;		
			}
		}
		
		/**
		 * Builds the intent through IntentUtils.createIntent; if building or starting it throws, a
		 * generic no-app message is shown.
		 */
		private boolean openUriWithIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			
			try {
				Intent smsIntent = IntentUtils.createIntent(uri, scheme);
				startActivity(smsIntent);
				return true;
			} catch (Exception smsEx) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns true when the WebView must not load the URI and false to let it load. The checks
		 * run in order, so app links win over every scheme, and tel is handled before the fallback
		 * setting is consulted.
		 */
		private boolean handleUrlLoading(final WebView view, final Uri uri)
		{
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Website151547.this, uri))
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) // phone
			{
				// ACTION_DIAL opens the dialer with the number filled in without placing the call.
				Uri phUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
				startIntentForUri(Intent.ACTION_DIAL,
						phUri, R.string.dialer_not_available);
				return true;
			}
			
			// SMS links are only handed off here when fallback handling is off; with it on they
			// reach the fallback branch below.
			if (!useFallbackHandling)
			{
				if ("sms".equals(scheme) || "smsto".equals(scheme)) // sms 
				{
					openUriWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
				
			if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
				
			// Web URIs load in the WebView; any other URI is converted by toExternalUri and opened
			// outside, and each outcome, including a failure, returns true.
			if (useFallbackHandling)
			{
				// if fallback link exists - use it
				String fallbackUrlString = null;
				Uri fallbackUri = null;
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}
					
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrlString = fallbackUri.toString();
					try
					{
						IntentUtils.openUrl(view.getContext(), fallbackUrlString);
					}
					catch (ActivityNotFoundException ex2)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrlString;
					return true;
				}
				catch (Exception ex2)
				{
					// On failure, the toast names the original URI if it is a web URI, otherwise
					// the converted URI if one was built, otherwise the original, and the same one
					// is recorded.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
								UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					} else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.getDisplayName(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrlString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
									UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}
				}
			}
			
			// This exact asset URL is always allowed to load in the WebView.
			if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}
			
			// a blank page after an external link: replay the last url
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				// If the last URL used one of the intent schemes, it is handled again so the
				// external app reopens; for example, a geo: link goes back through the geo branch.
				// Otherwise the WebView reloads the last URL.
				Uri realLastUri = Uri.parse(lastUrl);
				boolean needIntent = false;
				
				if (realLastUri != null)
				{
					String realLastUrlScheme = realLastUri.getScheme();
					if ("mivorio".equals(realLastUrlScheme)
						|| "tel".equals(realLastUrlScheme)
						|| "mailto".equals(realLastUrlScheme)
						|| "geo".equals(realLastUrlScheme)
						|| "market".equals(realLastUrlScheme)
						|| "vnd.youtube".equals(realLastUrlScheme)
						|| "sms".equals(realLastUrlScheme)
						|| "smsto".equals(realLastUrlScheme)
						)
					{
						needIntent = true;
					}
				}
				
				if (needIntent)
				{
					// The replayed URI has an intent scheme and is not about:blank, so this
					// recursion cannot enter the about:blank branch again.
					handleUrlLoading(view, realLastUri);
					return true;
				}
				else
				{
					view.loadUrl(lastUrl);
					return true;
				}
			}
			
			// Any other URL is remembered and loaded by the WebView itself.
			lastUrl = urlString;
			return false;
		}
		
	}
}
