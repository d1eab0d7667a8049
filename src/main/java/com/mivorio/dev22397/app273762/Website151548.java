/*
 * Hosts a WebView screen that loads one of three pages: a bundled asset page named by a launch
 * extra, the saved WebView state, or a default URL from resources. AppWebViewClient decides for
 * each URL whether the WebView loads it or an external app opens it through an Intent. It records
 * the last target so that an about:blank navigation can replay it. AppChromeClient grants storage
 * quota and handles geolocation prompts, holding the WebView callback in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it. Page start and finish toggle the loading flag,
 * which drives the refresh menu item's action-view animation, and the lifecycle methods pause and
 * resume the WebView and cookie syncing.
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

public class Website151548 extends MivorioActivity {
	
	/**
	 * Chrome callbacks for storage quota and geolocation; they read and write the outer activity's
	 * geolocationEnabled, geoCallback and geoOrigin fields.
	 */
	private final class AppChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
        										  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
              // Grants twice the estimated size whatever currentQuota or totalUsedQuota are, e.g.
              // an estimate of 5 MB yields a 10 MB quota.
              quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation switched off the origin is denied at once and not retained, so no
            // permission request or dialog is started.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Shared by both dialog buttons: cancel answers the held callback with a denial, and
            // OK launches the system permission request whose result arrives in
            // onRequestPermissionsResult.
            final DialogInterface.OnClickListener requestPermissionsCallback = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website151548.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST_CODE);
                            break;
                    }
                }
            };

            // Both fine and coarse location must already be granted to answer immediately; if
            // either is missing, the request path below is taken.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151548.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website151548.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Held so that onRequestPermissionsResult or the dialog listeners can answer the
                // WebView later; these fields are assigned only here, before any request is
                // launched.
                geoCallback = callback;
                geoOrigin = origin;

                // A rationale dialog comes first when the system reports that either permission
                // needs explaining; otherwise the request goes straight to the system.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website151548.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website151548.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String title = getString(R.string.location_permission_request);
                    new android.support.v7.app.AlertDialog.Builder(Website151548.this)
                            .setMessage(title)
                            .setPositiveButton(android.R.string.ok, requestPermissionsCallback)
                            .setNegativeButton(android.R.string.cancel, requestPermissionsCallback)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog without pressing a button counts as a
                                    // denial.
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            })
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Website151548.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST_CODE);
                }
            }
        }

    }

    /**
     * Routes every navigation: it returns false to let the WebView load the URL, or true when the
     * URL was handed to another app or replaced. lastUrl tracks the last target so that
     * about:blank can reload it or send it out again.
     */
    private final class AppWebViewClient extends WebViewClient {

    	/**
    	 * Starts empty and is updated by most branches of handleUrlLoading and by both intent
    	 * helpers.
    	 */
    	String lastUrl = "";


    	/**
    	 * Builds the intent through IntentUtils with the original scheme; any exception, including
    	 * a missing handler, becomes a toast and a false result. lastUrl is set before the
    	 * attempt, so it records the URI even when the launch fails.
    	 */
    	private boolean launchUriIntent(Uri uri, String scheme) {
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
    	
    	/**
    	 * Branch order matters: app links and the tel, mailto, geo, market and vnd.youtube schemes
    	 * go out externally before useExternalBrowser is checked. The sms and smsto schemes are
    	 * handled here only when useExternalBrowser is false.
    	 */
    	private boolean handleUrlLoading(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String url = uri.toString();

            // An app link is always consumed; if it fails to open, a toast shows the link's
            // display name rather than falling through to the WebView.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Website151548.this, uri)) {
                    String caption = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
                    Toast.makeText(getApplicationContext(), caption, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
        		Uri phoneNumber = UriUtils.toDialUri(uri);
    			// The dial URI from UriUtils passes through IntentFactory.prepareUri before
    			// ACTION_DIAL is started; a failure shows the dialer-unavailable message.
    			startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(phoneNumber, 5432),
    					R.string.dialer_not_available);
    			return true;
    		} else if (!useExternalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    			Uri messagingUri = IntentFactory.prepareUri(uri, 5432);
    			launchUriIntent(messagingUri, scheme);
    			return true;
    		} else if ("mailto".equals(scheme)) {
    			Uri emailUri = IntentFactory.prepareUri(uri, 5418);
    			startIntentForUri(Intent.ACTION_VIEW, emailUri,
    					R.string.no_email_clients_configured);
    			return true;
    		} else if ("geo".equals(scheme)) {
    			Uri geoUri = IntentFactory.prepareUri(uri, 5418);
    			startIntentForUri(Intent.ACTION_VIEW, geoUri,
    					R.string.no_app_found_to_open_map_location);
    			return true;
    		} else if ("market".equals(scheme)) {
    			Uri marketUri = IntentFactory.prepareUri(uri, 5432);
    			startIntentForUri(Intent.ACTION_VIEW, marketUri,
    					R.string.no_app_found_to_open_market_link);
    			return true;
    		} else if ("vnd.youtube".equals(scheme)) {
    			Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
    			startIntentForUri(Intent.ACTION_VIEW, youtubeUri,
    					R.string.no_app_found_to_open_url);
    			return true;
    		} else if (useExternalBrowser) {
    			Uri uriToOpen = null;
    			String urlToOpen = null;
    			try {

    				if (UriUtils.isWebUri(uri)) {
    					lastUrl = url;
                        return false;
    				} else {
                        uriToOpen = IntentFactory.toExternalUri(uri);
                        urlToOpen = uriToOpen.toString();
                        lastUrl = urlToOpen;

                        try {
                            // A missing handler only shows a toast; the navigation is still
                            // consumed, so the WebView never tries to load the non-web URI itself.
                            IntentUtils.openUrl(view.getContext(), urlToOpen);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
    					return true;
    				}
                } catch (Exception e) {

                    // The toast text depends on how far the branch got. A web URI shows its
                    // formatted display name. A URI that was already converted shows the converted
                    // name, otherwise the original name is used, and in every case the navigation
                    // is consumed.
                    String caption;
                    if (UriUtils.isWebUri(uri)) {
                        caption = Website151548.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri)));
                    } else {
                        // uriToOpen is non-null only after toExternalUri has returned, so lastUrl
                        // then keeps the converted URL rather than the original one.
                        if (uriToOpen != null) {
                            caption = Website151548.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uriToOpen));
                            Toast.makeText(getApplicationContext(), caption, Toast.LENGTH_SHORT).show();
                            lastUrl = urlToOpen;
                            return true;
                        }
                        caption = Website151548.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
                    }

                    Toast.makeText(getApplicationContext(), caption, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;

                }
    		} else if ("file:///android_asset/webkit/".equals(url)) {
    			return false;
    		} else if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank is replaced by the previous target, and lastUrl itself is left
                // unchanged. If lastUrl used one of the schemes listed below, it is sent through
                // handleUrlLoading again; otherwise lastUrl is reloaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastUrlLoadsExternally = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();

                    lastUrlLoadsExternally =
                            "mivorio".equals(lastUriScheme) ||
                                    "tel".equals(lastUriScheme) ||
                                    "mailto".equals(lastUriScheme) ||
                                    "geo".equals(lastUriScheme) ||
                                    "market".equals(lastUriScheme) ||
                                    "vnd.youtube".equals(lastUriScheme) ||
                                    "sms".equals(lastUriScheme) ||
                                    "smsto".equals(lastUriScheme);
                }

                if (lastUrlLoadsExternally) {
                    // The recursion ends because lastUri carries one of the listed schemes, and no
                    // such URI can equal about:blank and re-enter this branch.
                    handleUrlLoading(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else  {
                // Every remaining URL loads in the WebView and becomes the replay target.
                lastUrl = url;
                return false;
            }
    	}

		/**
		 * The API 24+ entry point; both overloads share handleUrlLoading.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}
    	
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed and stored as lastUrl without reaching
			// handleUrlLoading.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
            return handleUrlLoading(view, Uri.parse(url));
		}

    	/**
    	 * Works like launchUriIntent but builds a plain Intent with the given action; a
    	 * failureMessageId of 0 suppresses the toast. lastUrl is set before the start attempt.
    	 */
    	private boolean startIntentForUri(String intentAction, Uri uri, int failureMessageId) {
    		lastUrl = uri.toString();
    		try {
    			Intent intent = new Intent(intentAction, uri);
    			startActivity(intent);
    			return true;
    		} catch (Exception e) {
    			if (failureMessageId != 0) {
	    			Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
    	}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

    	@Override
        public final void onPageFinished(WebView view, String url) {
			// Clears the flag that onCreateOptionsMenu reads, collapses the refresh action view
			// expanded in onPageStarted, and flushes cookies to storage.
			loading = false;
    		if (refreshMenuItem != null) {
    			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    		}
    		CookieSyncManager.getInstance().sync();
        }        
    	
    	@Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before startLoadingAnimation, so a menu created later during this
			// load still starts the animation.
			loading = true;
			startLoadingAnimation();
        }
    	
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

    }

	/**
	 * Both permissions are requested together, and onRequestPermissionsResult requires every
	 * returned result to be granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
    /**
     * -1 marks the value as unset; onCreate fills it from ActivityHelper only while it is still
     * -1.
     */
    int themeId = -1;
	WebView webView;
	MenuItem refreshMenuItem;
	private int pendingState = -1;
	/**
	 * Private and never assigned, so sms and smsto go through launchUriIntent and the
	 * external-browser branch of handleUrlLoading is not taken.
	 */
	private boolean useExternalBrowser = false;
	private boolean loading = false;
	/**
	 * Checked both when configuring WebSettings in onCreate and on every geolocation prompt.
	 */
	private boolean geolocationEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker navHelper = new ParentChecker();
	private boolean zoomEnabled = true;

	/**
	 * The pending WebView geolocation callback and its origin, set while a permission request or
	 * rationale dialog is outstanding and cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection, so onPause and
	 * onResume reach it without a compile-time reference. A missing method or an exception inside
	 * it is ignored, and nothing happens before webView is set.
	 */
	private void invokeWebViewMethod(String methodName) {
		try {
			if (webView != null) {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
			// NOP
		} catch (IllegalAccessException e) {
			// NOP
		} catch (InvocationTargetException e) {
			// NOP
		}		
	}

	private static boolean isWithinAssetFolder(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (path == null || path.indexOf('\\') >= 0) {
			return false;
		}
		for (String segment : uri.getPathSegments()) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; this does nothing until
	 * onCreateOptionsMenu has set refreshMenuItem.
	 */
	protected final void startLoadingAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151548_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }


    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) {
            themeId = ActivityHelper.getActivityId(this);
		}

		setToolbarTitle(R.string.Website151548_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are kept under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // DOM Storage
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content and third-party cookie settings exist only from API 21 onward.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all the zoom and wide-viewport settings together, while the on-screen
        // zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
         
		// A download is offered to any app that views the URL with its MIME type; if none exists,
		// IntentUtils.openUrl retries with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
		
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
					long contentLength) {
				Intent i = new Intent("android.intent.action.VIEW");
				
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException anfe) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		

        String launchPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            launchPage = startIntent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }

        String navigationUrl = null;
        if (launchPage != null && !launchPage.equals("")) {
            navigationUrl = "file:///android_asset/Website151548" + launchPage;
            if (!isWithinAssetFolder(navigationUrl)) {
                navigationUrl = null;
            }
        }

        if (navigationUrl != null) {
            webView.loadUrl(navigationUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website151548_webview_content));
        }
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// refreshMenuItem is captured here; if a page is already loading, the animation starts now
    	// because onPageStarted found no menu item.
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	refreshMenuItem = menu.findItem(R.id.refresh);
    	if (loading) {
    		startLoadingAnimation();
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
		// Back first walks the WebView history; only when no history is left does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
			default:
				break;
		}
	    return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		super.onPause();

		// The WebView is paused after the activity, and cookie syncing stops while the activity is
		// in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST_CODE: {
                // A location result with no held callback breaks out and is passed to super.
                if (geoCallback == null || geoOrigin == null) {
                    break;
                } else {
                    // An empty result array counts as denied; otherwise any single non-granted
                    // entry denies, e.g. [GRANTED, DENIED] gives false.
                    boolean allPermissionsGranted = true;

                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allPermissionsGranted = false;
                                break;
                            }
                        }
                    } else {
                        allPermissionsGranted = false;
                    }

                    // The callback is answered once, with retain set to false, and then cleared so
                    // that a later result cannot reuse it.
                    geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only the WebView's state is written into the bundle; onCreate restores it when no launch
        // page is given.
        webView.saveState(state);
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    /**
     * Matched in onRequestPermissionsResult to route location results to the held geolocation
     * callback.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 1;
}
