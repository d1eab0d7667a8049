/*
 * Hosts one WebView that shows bundled or configured web content and hands special links to other
 * apps. onCreate sets up the WebView (JavaScript, DOM storage, zoom, cookies, geolocation) and
 * installs a local WebViewClient. Its handleUrl decides, per URL scheme, whether the WebView loads
 * a link or an intent is started instead, and records the last handled URL in currentUrl so an
 * about:blank navigation can return to it. The refresh menu item is expanded while a page loads
 * and collapsed when it finishes, with pageLoading covering a menu that is built mid-load. Page
 * geolocation requests are answered at once when location permissions are held; otherwise the
 * callback and origin wait in fields until the permission result or the rationale dialog settles
 * them.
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
import android.support.v4.content.ContextCompat;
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

public class Website151578 extends MivorioActivity {
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * allows location only if every entry is granted.
	 */
	private static String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means no id has been assigned yet; onCreate fills it once from ActivityHelper.
	 */
	int sessionId = -1;
	private int pendingState = -1;
	/**
	 * When true, handleUrl sends every non-web link to other apps through its external branch, and
	 * sms links take that branch too instead of openUrlExternally.
	 */
	private boolean externalUrlMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show the
     * loading state if the menu is built after a load has begun.
     */
    private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the answer given to page prompts in
	 * PermissionChromeClient.
	 */
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	/**
	 * Parked between a permission request and its result; both must be non-null for
	 * onRequestPermissionsResult to consume them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it, so a
	 * missing or failing method silently becomes a no-op; it does nothing before onCreate has set
	 * webView.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}

		try {
			java.lang.reflect.Method m = WebView.class.getMethod(name);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
			// ignore
		} catch (IllegalAccessException ex) {
			// ignore
		} catch (InvocationTargetException ex) {
			// ignore
		}
	}
	
	/**
	 * The expanded action view serves as the loading indicator; refreshItem stays null until
	 * onCreateOptionsMenu runs, which is why that method calls this again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website151578_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (sessionId == -1) {
			sessionId = ActivityHelper.getActivityId(this);
		}

		setToolbarTitle(R.string.Website151578_activity_title);

        // The sync manager must exist before getInstance is used in onPageFinished, onResume and
        // onPause.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PermissionChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Decides for each navigation whether the WebView loads it, and keeps currentUrl as the
		// last URL it handled.
		final class NavigationWebViewClient extends WebViewClient {
			/**
			 * Starts empty and is updated by most handleUrl branches, so an about:blank before any
			 * navigation parses an empty URL.
			 */
			String currentUrl = "";

			/**
			 * Starts the intent built by IntentUtils.createIntent; any exception shows a toast and
			 * returns false, though handleUrl ignores the result and still consumes the
			 * navigation.
			 */
			private boolean openUrlExternally(Uri uri, String scheme) {
				currentUrl = uri.toString();

				try {
					Intent intent = IntentUtils.createIntent(uri, scheme);
					startActivity(intent);
					return true;
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			/**
			 * Like openUrlExternally but with a plain action intent; passing 0 as
			 * noAppFoundResource suppresses the toast on failure.
			 */
			private boolean startActivityForUrl(String action, Uri uri, int noAppFoundResource) {
				currentUrl = uri.toString();

				try	{
					Intent intent = new Intent(action, uri);
					startActivity(intent);
					return true;
				} catch (Exception ex) {
					if (noAppFoundResource != 0)	{
						Toast.makeText(getApplicationContext(), noAppFoundResource, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			}

			/**
			 * Returns true when the navigation was consumed and the WebView must not load it,
			 * false to let it load. App links are checked first, then fixed schemes, then external
			 * mode, then the two special URLs, and anything left is loaded.
			 */
			private boolean handleUrl(WebView view, Uri uri) {
				String scheme = uri.getScheme();
				String url = uri.toString();

				// An app link is consumed even when opening it fails, after a toast naming it, so
				// it never reaches the scheme checks below.
				if (UriUtils.isAppLink(uri)) {
					if (!IntentUtils.openAppLink(Website151578.this, uri)) {
						Toast.makeText(getApplicationContext(),	getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
					}
					currentUrl = uri.toString();
					return true;
				}

				// Handle special schemas
				if ("tel".equals(scheme)) {
					// The URI is converted by UriUtils.toDialUri and opened with ACTION_DIAL,
					// which shows the number in the dialer without placing the call.
					startActivityForUrl(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
					return true;
				}

                // Outside external mode sms links go to openUrlExternally; in external mode they
                // fall through to the external branch below.
                if (!externalUrlMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    openUrlExternally(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }

				if ("mailto".equals(scheme)) {
					startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
					return true;
				}

				if ("geo".equals(scheme)) {
					startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				}

				if ("market".equals(scheme)) {
					startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				}

				if ("vnd.youtube".equals(scheme)) {
					startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				}

				// In external mode, links the WebView should not load are handed to other apps.
				if (externalUrlMode) {
                    // Declared outside the try so the catch can tell whether the conversion
                    // succeeded before the failure.
                    Uri intentUri = null;
					try	{
						if (UriUtils.isWebUri(uri)) {
							currentUrl = url;
							return false;
						}

						intentUri = IntentFactory.toExternalUri(uri);
						url = intentUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						currentUrl = url;
						return true;
					} catch (Exception ex) {
                        // The catch only picks the toast text: a web URI, the converted URI when
                        // conversion got that far, or else the original URI. Every path consumes
                        // the navigation.
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                            currentUrl = url;
                            return true;
                        }

                        if (intentUri != null) {
                            Toast.makeText(getApplicationContext(),getString(R.string.failed_to_open_url, UriUtils.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
                            currentUrl = url;
                            return true;
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                        return true;
					}
				}

				// This asset URL is always left for the WebView to load.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}

				if ("about:blank".equalsIgnoreCase(url)) {
					// Instead of showing a blank page, go back to the last known URL.
					Uri uriCurrent = Uri.parse(currentUrl);
					boolean isBackDialUrl = false;

					if (uriCurrent != null) {
						scheme = uriCurrent.getScheme();
						isBackDialUrl = "mivorio".equals(scheme) ||
								"tel".equals(scheme) ||
								"mailto".equals(scheme) ||
								"geo".equals(scheme) ||
								"market".equals(scheme) ||
								"vnd.youtube".equals(scheme) ||
                                "sms".equals(scheme) ||
                                "smsto".equals(scheme);
					}

					if (isBackDialUrl) {
						// The last URL was a special scheme, so handle it again.
						handleUrl(view, uriCurrent);
						return true;
					}

					// Restore the last page that was loaded.
					view.loadUrl(currentUrl);
					return true;
				}

				// load the new URL
				currentUrl = url;
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			/**
			 * API 24 and later use this request overload; both overloads funnel into handleUrl.
			 */
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(view, request.getUrl());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A null or empty URL is consumed, so nothing loads.
				if (url == null || url.equals("")) {
					currentUrl = url;
					return true;
				}

				return handleUrl(view, Uri.parse(url));
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The flag is set before updating the item so a menu created later still shows the
                // loading state.
                pageLoading = true;
                updateRefreshItem();
			}

			@Override
			public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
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
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// The super result is returned unchanged, so requests load normally.
				WebResourceResponse ret = super.shouldInterceptRequest(view, url);

				return ret;
			}
		}

		// Mixed-content mode and third-party cookies are set only on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		webView.setWebViewClient(new NavigationWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name under the app data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom gestures follow zoomEnabled, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to an app that views the URL with its MIME type; if none exists,
		// the plain URL goes to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try	{
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// Precedence for the first page: the navigation-page extra, then saved WebView state, then
		// the default content string.
		final Intent intent = getIntent();
		String targetNavigationPage = "";

		if (intent != null) {
			targetNavigationPage = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
		}

		if (targetNavigationPage != null && !targetNavigationPage.equals("")) {
			final String navigationPageUrl = "file:///android_asset/Website151578" + targetNavigationPage;
			webView.loadUrl(navigationPageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website151578_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a load started before the menu existed, pageLoading is already true and the item is
		// expanded now.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
		    updateRefreshItem();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and only reaches super when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack(); return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// The selection is consumed even when webView is null.
					webView.reload();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requestPermissions calls in PermissionChromeClient. An empty
		// result array counts as denial, and [GRANTED, DENIED] yields false. The third callback
		// argument false means the decision is not remembered. Clearing the fields stops a later
		// result from reusing the callback.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allGranted = grantResults.length > 0;

			if (allGranted) {
				for (int permission : grantResults) {
					if (permission != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * One shared instance serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The saved WebView state is what restoreState reads in onCreate when no navigation-page extra
	 * is given.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always save the webView state.
		webView.saveState(outState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the WebView through reflection, then restarts periodic cookie syncing.
		this.invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and stops cookie syncing while the activity is
		// hidden.
		this.invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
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
	protected void setContentView() {
		// The layout must contain webView1, which onCreate looks up right after super.onCreate.
		setContentView(R.layout.webview_main);
	}

	private final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The database quota is raised to twice the estimated size, so an estimate of 5 MB
			// grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Origin parameter: The origin for which JavaScript-invoked geolocation access is requested.
			if (geolocationEnabled) {
				// Location is allowed at once only when both fine and coarse permissions are held;
				// it is not remembered for the origin.
				if (ContextCompat.checkSelfPermission(Website151578.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website151578.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so onRequestPermissionsResult or the dialog listeners can answer this
					// prompt later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
 
                    // When the system asks for a rationale, a dialog explains it: OK requests the
                    // permissions, while Cancel or dismissing it denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website151578.this, "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website151578.this, "android.permission.ACCESS_COARSE_LOCATION")) {

                        String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    switch (whichButton) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Website151578.this, locationPermissions, 1);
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

						new android.support.v7.app.AlertDialog.Builder(Website151578.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogButtonListener)
								.setNegativeButton(android.R.string.cancel, dialogButtonListener)
								.setOnCancelListener(cancelListener)
								.create().show();
                    } else {
                        // With no rationale needed, the permissions are requested directly and the
                        // answer comes through onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website151578.this, locationPermissions, 1);
                    }
				}
			} else {
				// With geolocation disabled, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}
}
