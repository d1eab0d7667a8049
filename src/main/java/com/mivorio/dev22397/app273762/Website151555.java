/*
 * Shows a WebView that loads one of three things: a bundled asset page named by an intent extra, a
 * restored WebView history, or a default URL from resources. UrlClient routes each navigation. It
 * hands non-web schemes such as phone, SMS, mail, map and store links to other apps through
 * intents. It also remembers the last URL it handled so that a following "about:blank" can be
 * replayed. ChromeClient answers a page's location requests; when runtime permission is missing,
 * it stores the callback and origin, which onRequestPermissionsResult later answers and clears.
 * Page start and finish toggle pageLoading and the refresh menu indicator.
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

public class Website151555 extends MivorioActivity
{
	/**
	 * Used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	/**
	 * Requested together under request code 1; the result counts as granted only when every entry
	 * is granted.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Set by ChromeClient while a rationale dialog or permission request is outstanding, and
	 * cleared in onRequestPermissionsResult. Only one prompt is held, so a second prompt arriving
	 * before the result replaces the first.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	private final class ChromeClient extends WebChromeClient
	{
		/**
		 * Gives an over-quota web database twice its estimated size whatever the current quota is;
		 * for example, an estimatedSize of 5 MB yields a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		/**
		 * Denies the request outright when geolocationAllowed is false. Grants it at once when
		 * both fine and coarse location are already held. Otherwise it defers to a runtime
		 * request. The last false argument tells the WebView not to retain the answer, so later
		 * requests prompt again.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (Website151555.this.geolocationAllowed)
			{
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151555.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Website151555.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
					return;
				}
				// Stored before any dialog or request so the dialog buttons or
				// onRequestPermissionsResult can answer this exact prompt later.
				Website151555.this.pendingLocationCallback = callback;
				Website151555.this.pendingLocationOrigin = origin;
				// When the system advises a rationale, the explanation is shown first and the
				// system request is made only if the user taps OK.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website151555.this, "android.permission.ACCESS_FINE_LOCATION")
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website151555.this, "android.permission.ACCESS_COARSE_LOCATION"))
				{
					String message = Website151555.this.getString(R.string.location_permission_request);
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// Cancel denies the page at once; OK starts the system request, whose
							// answer arrives in onRequestPermissionsResult.
							switch (i) {
								case DialogInterface.BUTTON_NEGATIVE:
									Website151555.this.pendingLocationCallback.invoke(Website151555.this.pendingLocationOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website151555.this, Website151555.locationPermissions, 1);
								default:
							}
						}
					};
					// Dismissing without a button, by the back key or an outside tap, counts as a
					// denial so the page is not left waiting.
					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							Website151555.this.pendingLocationCallback.invoke(Website151555.this.pendingLocationOrigin, false, false);
						}
					};
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Website151555.this);
					alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
				}
				else
				{
					ActivityCompat.requestPermissions(Website151555.this, Website151555.locationPermissions, 1);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}
	// Calls a WebView lifecycle method by name, ignoring it when unavailable.
	private void invokeWebViewMethod(String methodName)
	{
		if (this.webView != null)
			try
			{
				// Looks up a public no-argument method. InvocationTargetException is caught as
				// well, so exceptions thrown inside the WebView method are swallowed too.
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
			}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only code 1 with a stored prompt is handled here; any other code, or a result after the
		// prompt was answered, goes to the superclass.
		if (requestCode == 1)
		{
			if (this.pendingLocationCallback != null && this.pendingLocationOrigin != null)
			{
				boolean hasPermissions = false;
				// An empty grantResults leaves hasPermissions false. The loop ends true only when
				// all entries are granted; for example, [GRANTED, DENIED] breaks at the second
				// entry with false.
				if (grantResults.length > 0)
				{
					for (int grantResult : grantResults)
					{
						if (grantResult == PackageManager.PERMISSION_GRANTED)
							hasPermissions = true;
							else
							{
								hasPermissions = false;
								break;
							}
					}
				}
				this.pendingLocationCallback.invoke(this.pendingLocationOrigin, hasPermissions, false);
				// Clearing both fields makes a duplicate result fall through to super instead of
				// invoking the callback twice.
				this.pendingLocationCallback = null;
				this.pendingLocationOrigin = null;
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Read in onCreate to enable WebView geolocation and in ChromeClient to choose between denying
	 * and asking.
	 */
	private boolean geolocationAllowed = true;

	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport in onCreate; the
	 * on-screen zoom buttons stay hidden regardless.
	 */
	private boolean zoomEnabled = true;

	protected WebView webView;

	/**
	 * Assigned in onCreateOptionsMenu and null before the menu exists, hence the null checks
	 * wherever it is used.
	 */
	protected MenuItem refreshItem;
	/**
	 * -1 means unassigned; onCreate fills it from ActivityHelper.
	 */
	int analyticsId = -1;
	private int savedIndex = -1;

	/**
	 * When true, SMS links skip openIntentUri, and URIs not matched by the earlier scheme checks
	 * go to external apps unless they are web URIs.
	 */
	private boolean openExternally = false;
	/**
	 * Lets a menu created mid-load still show the refreshing state.
	 */
	private boolean pageLoading = false;

	/**
	 * Loading is shown by expanding the refresh item's action view; onPageFinished collapses it.
	 */
	protected final void startRefreshing()
	{
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
	}

	private final class UrlClient extends WebViewClient
	{
		/**
		 * Last URI loaded or dispatched; replayed when navigation lands on "about:blank".
		 */
		String lastUrl = "";

		/**
		 * Returns true when the WebView must not load the URI itself, and false to let it load.
		 * Checks run in a fixed order: app links, tel, sms/smsto (non-external mode only), mailto,
		 * geo, market, the video scheme, then the openExternally split.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			boolean result = true;
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();
			// A failed app link only shows a toast; the URI still counts as handled.
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentUtils.openAppLink(Website151555.this, uri))
					Toast.makeText(Website151555.this.getApplicationContext(), Website151555.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				this.lastUrl = uri.toString();
				return result;
			}

			if ("tel".equals(scheme))
			{
				// Uses the dial action, which opens the dialer with the number rather than placing
				// a call.
				this.launchIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return result;
			}

			if ((!Website151555.this.openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				this.openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return result;
			}

			if ("mailto".equals(scheme))
			{
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return result;
			}

			if ("geo".equals(scheme))
			{
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return result;
			}

			if ("market".equals(scheme))
			{
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return result;
			}

			if ("vnd.youtube".equals(scheme))
			{
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return result;
			}

			// Web URIs still load in the WebView here. Other URIs are converted by
			// IntentFactory.toExternalUri and opened with IntentUtils.openUrl, and a missing app
			// only produces a toast.
			if (Website151555.this.openExternally)
			{
				String appUrl = null;
				Uri appLink = null;
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						this.lastUrl = uriString;
						return false;
					}
					else
					{
						appLink = IntentFactory.toExternalUri(uri);
						appUrl = appLink.toString();
					}
					try
					{
						IntentUtils.openUrl(view.getContext(), appUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(Website151555.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = appUrl;
					return true;
				}
				catch (Exception e)
				{
					// Reached when conversion or opening throws. The toast names the converted
					// link if conversion succeeded and the original URI otherwise, and the URI is
					// reported as handled.
					if (!UriUtils.isWebUri(uri))
					{
						if (appLink != null)
						{
							Toast.makeText(Website151555.this.getApplicationContext(), Website151555.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(appLink)), Toast.LENGTH_SHORT).show();
							this.lastUrl = appUrl;
						}
						else
						{
							Toast.makeText(Website151555.this.getApplicationContext(), Website151555.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
							this.lastUrl = uriString;
						}
					}
					else
					{
						Toast.makeText(Website151555.this.getApplicationContext(), Website151555.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
						this.lastUrl = uriString;
					}
				}
			}
			else
			{
				// The bundled webkit asset folder is always left to the WebView.
				if ("file:///android_asset/webkit/".equals(uriString))
					return false;

				// A blank page that follows a dispatched link never loads. Instead, a lastUrl with
				// one of the listed schemes is dispatched again, and any other lastUrl is reloaded
				// in the WebView.
				if ("about:blank".equalsIgnoreCase(uriString))
				{
					boolean isSupportedScheme = false;
					Uri lastUri = Uri.parse(this.lastUrl);
					if (lastUri != null)
					{
						String lastScheme = lastUri.getScheme();
						isSupportedScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}
					if (isSupportedScheme)
						this.handleUrlOverride(view, lastUri);
					else
						view.loadUrl(this.lastUrl);
					return true;
				}
				// Ordinary navigation: remember it and let the WebView load it.
				this.lastUrl = uriString;
				result = false;
			}
			return result;
		}

		/**
		 * Records the target before launching so a following "about:blank" can replay it. An
		 * errorMessageId of zero suppresses the toast, and handleUrlOverride ignores the boolean
		 * result.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId)
		{
			this.lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				Website151555.this.startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessageId != 0)
					Toast.makeText(Website151555.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Unlike launchIntent, it catches failures from intent creation as well as launch and
		 * always shows the same toast.
		 */
		private boolean openIntentUri(Uri uri, String scheme)
		{
			this.lastUrl = uri.toString();
			try
			{
				Intent appIntent = IntentUtils.createIntent(uri, scheme);
				Website151555.this.startActivity(appIntent);
				return true;
			}
			catch (Exception e)
			{
			}
			Toast.makeText(Website151555.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Ends the state set in onPageStarted and flushes cookies to storage after every page.
			Website151555.this.pageLoading = false;
			if (Website151555.this.refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(Website151555.this.refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Website151555.this.pageLoading = true;
			Website151555.this.startRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Entry point on API 24 and later; the String overload covers older releases.
		 */
		@TargetApi(Build.VERSION_CODES.N) @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return this.handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url)
		{
			// A null or empty URL is recorded and blocked rather than parsed.
			if ((url == null) || (url.equals("")))
			{
				this.lastUrl = url;
				return true;
			}
			return this.handleUrlOverride(view, Uri.parse(url));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Website151555_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps an id already assigned; only -1 triggers the lookup.
		if (this.analyticsId == -1)
		{
			this.analyticsId = ActivityHelper.getActivityId(this);
		}

		setToolbarTitle(R.string.Website151555_activity_title);

		// Must exist before onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationAllowed)
			this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new UrlClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Places WebSQL storage in the app's private databases directory, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// Lollipop and later block mixed content and third-party cookies by default; these two
		// settings loosen both for this WebView.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
		{
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if ((Build.VERSION.SDK_INT > 7))
		{
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads go to an app that views the MIME type; if none exists, the URL is opened
		// through IntentUtils.openUrl instead.
		this.webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					Website151555.this.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(Website151555.this.webView.getContext(), url);
				}
			}
		});
		String initialUrl = "";

		Intent startingIntent = this.getIntent();
		if (startingIntent != null)
		{
			initialUrl = startingIntent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
		}
		if ((initialUrl != null) && (!initialUrl.equals("")))
		{
			initialUrl = "file:///android_asset/Website151555" + initialUrl;
			this.webView.loadUrl(initialUrl);
		}
		else if (savedInstanceState != null)
		{
			this.webView.restoreState(savedInstanceState);
		}
		else
			this.webView.loadUrl(this.getString(R.string.Website151555_webview_content));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is cached for the page callbacks; a load that began before the menu existed
		// shows its indicator now.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading)
			this.startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first; the activity handles it only when no earlier page
		// exists.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			// The reload triggers onPageStarted, which shows the refresh indicator again.
			if (this.webView != null)
				this.webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@SuppressWarnings("deprecation")
	protected void onPause()
	{
		super.onPause();
		// The WebView's onPause and onResume are invoked by name through reflection; cookie
		// syncing stops here and restarts in onResume.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@SuppressWarnings("deprecation")
	protected void onResume()
	{
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the WebView history that onCreate restores when no asset path arrives in the
		// intent.
		this.webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain R.id.webView1, which onCreate casts to WebView.
		this.setContentView(R.layout.webview_main);
	}
}
