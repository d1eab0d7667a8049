/*
 * Shows one web page in a WebView and sends links that are not plain web pages to other apps on
 * the device. onCreate sets up the view's settings and attaches two handlers: GeoWebChromeClient
 * answers location prompts and storage quota requests, and UrlWebViewClient decides through
 * handleUrl which links the WebView loads itself. A location request the user has not yet granted
 * is kept in pendingCallback and pendingOrigin until onRequestPermissionsResult answers it under
 * request code 1. Page start and finish set the loading flag and expand or collapse the refresh
 * menu item. onCreateOptionsMenu reads that flag, so a menu built during a load still shows
 * progress.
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

/**
 * Screen that hosts the WebView; its lifecycle methods pass pause and resume to the view and start
 * or stop cookie syncing.
 */
public class Website151571 extends MivorioActivity {

	WebView webView;

    MenuItem refreshMenuItem;

	/**
	 * A value of -1 means no colour is set yet, and onCreate then fills it from
	 * ActivityHelper.getActivityId.
	 */
	int customWindowColor = -1;

    private int lastOption = -1;

    /**
     * When true, sms and smsto links skip their own branch in handleUrl, and any link that is not
     * a web URI goes to another app through the external-handler branch.
     */
    private boolean useExternalHandler = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
     * the refresh animation if the menu is built while a page is loading.
     */
    private boolean loading = false;

    /**
     * When false, every page location prompt is denied at once and the WebView's geolocation
     * setting is never turned on.
     */
    private boolean geolocationEnabled = true;

    /**
     * One switch for five settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Fine and coarse location are always requested together with request code 1, which
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Callback for a location prompt still waiting on the runtime permission request; it is
     * cleared after onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback pendingCallback = null;

    private String pendingOrigin = null;

    private final class GeoWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // There are three outcomes: deny if the feature is off, allow at once if both
            // permissions are already held, or else ask the user and answer later.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151571.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website151571.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Kept before asking because the user's choice comes back in a separate callback,
                // either the dialog listeners or onRequestPermissionsResult.
                pendingCallback = callback;
                pendingOrigin = origin;
                // The platform returns true here when the user has turned the request down before,
                // so the reason is shown in a dialog before asking again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website151571.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website151571.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String explanation = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Agreeing does not answer the page yet; the answer comes when
                                    // onRequestPermissionsResult receives code 1.
                                    ActivityCompat.requestPermissions(Website151571.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog counts as a denial, so the page still gets an
                            // answer.
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website151571.this).setMessage(explanation).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Website151571.this, locationPermissions, 1);
                }
            }
        }

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates, for example a 5 MB estimate gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	private final class UrlWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
            // Cleared first, so a menu created after this point does not restart the animation.
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
			// Writes the session's cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
		}

		/**
		 * Last link handled here. The about:blank branch of handleUrl uses it to open that link
		 * again.
		 */
		String lastUrl = "";

        /**
         * Returns true when the link has been handled here and the WebView must not load it, and
         * false to let the WebView load it. The checks run in order: app links, fixed schemes, the
         * external-handler mode, the asset root, then about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // A failed app link shows a message but still returns true, so the WebView never tries
            // to load it.
            if (UriUtils.isAppLink(uri)) {
                // Mivorio link to some content in the app
                if (!IntentUtils.openAppLink(Website151571.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links are rewritten by toDialUri and opened with ACTION_DIAL, which opens
                // the dialer with the number and does not place the call.
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                // Hand the link to an external app instead of loading it in the WebView.
                Uri openUri = null;
                try {
                    // Even in external mode, web URIs still load inside the WebView.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        openUri = IntentFactory.toExternalUri(uri);
                        url = openUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException notFound) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = url;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        if (openUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(openUri)), Toast.LENGTH_SHORT).show();

                            lastUrl = openUri.toString();
                            return true;
                        } else {
                            // Couldn't get a new URI to open, just show the original url.
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();

                            lastUrl = url;
                            return true;
                        }
                    }
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The asset root loads in the WebView and lastUrl is left unchanged.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Handle the last URL again or reload it
                Uri lastUri = Uri.parse(lastUrl);
                // The listed schemes are the ones earlier branches send to other apps, so
                // replaying through handleUrl opens that app again. For example, lastUrl "tel:123"
                // opens the dialer a second time, while an http URL is simply reloaded.
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }


        /**
         * This form receives a WebResourceRequest and needs API 24. The String form below handles
         * older devices, and both use handleUrl.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            // A null or empty URL is stored and reported as handled, so nothing loads.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);
            return handleUrl(view, uri);
        }

        /**
         * lastUrl is set before the launch so that an about:blank replay can reach this link. Any
         * exception, including no matching activity, shows the given message unless its id is 0.
         * Callers ignore the returned result.
         */
        private boolean startActionIntent(String action, Uri uri, int noAppMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), noAppMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startActionIntent, except IntentUtils.createIntent builds the intent from the
         * scheme and any failure shows the generic message.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

	/**
	 * The expanded action view of the refresh item serves as the loading indicator. It has no
	 * effect until onCreateOptionsMenu has set the item.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);

	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151571_activity_title);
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
    protected boolean isParentReachable() {
        // Uses the shared static parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the -1 sentinel only, so a value set earlier stays.
		if (customWindowColor == -1) {
			customWindowColor = ActivityHelper.getActivityId(this);
		}

        setToolbarTitle(R.string.Website151571_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onResume or
        // onPause.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoWebChromeClient());
        // The WebView only reports location to pages when this is on; the chrome client above
        // still decides each request.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases inside the app's own data directory, named by its package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on API 21 and later, where these
        // methods exist.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads open in a viewer for their MIME type. If no app accepts that, the URL goes to
        // IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

		String webViewPageName = "";

		Intent intent = getIntent();
        if (intent != null)
            webViewPageName = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");

		if (webViewPageName != null && !webViewPageName.equals("")) {
			String assetUrl = "file:///android_asset/Website151571" + webViewPageName;
			webView.loadUrl(assetUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website151571_webview_content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so the page callbacks can expand or collapse it, and restarted at once if a load
        // is already running.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and only leaves the screen when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.refresh:
				if (webView != null) {
					// The null check covers a menu tap before onCreate has assigned the view.
					webView.reload();
				}
				return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The method is looked up by name and called through reflection. Lookup and invocation
		// errors are caught and ignored, so the call does nothing if it fails.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code 1 result with a prompt still pending is handled here; any other result goes
        // to the superclass.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            boolean permissionGranted = true;
            // Every result must be granted. An empty array, which means the request was
            // interrupted, counts as a denial. For example, [GRANTED, DENIED] answers false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }

            } else {
                permissionGranted = false;
            }
            pendingCallback.invoke(pendingOrigin, permissionGranted, false);
            // Cleared after one answer so that a repeated result cannot invoke the same callback
            // again.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's history into the bundle, which onCreate restores when no page name
		// is passed in the intent.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Finds a public no-argument WebView method by name, such as "onPause", and calls it if the
	 * view exists.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {

				java.lang.reflect.Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}


    /**
     * Single instance shared by every instance of this activity and used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
