/*
 * Shows a web page in a WebView and decides, link by link, whether to load it in place or hand it
 * to another app. onCreate configures the WebView, attaches the inner WebViewClient and
 * WebChromeClient, and picks the start page. The client keeps the shared loading flag and the
 * refresh menu item in step with page loads. Location requests from pages go through the chrome
 * client and onRequestPermissionsResult, which share the pending geoCallback and geoOrigin fields.
 * The lifecycle methods pause and resume the WebView and cookie syncing, which relies on
 * CookieSyncManager.createInstance having run in onCreate.
 */
package com.mivorio.dev22397.app273762;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Website151549 extends MivorioActivity {

/**
 * Holds -1 until onCreate fills it once from ActivityHelper.getActivityId.
 */
int initResult = -1;
MenuItem refreshItem;
WebView webView;
private int lastState = -1;
/**
 * When false, sms and smsto links go through openIntentUri, and any scheme not matched earlier
 * loads inside the WebView. When true, those links instead reach the branch that opens every
 * non-web URI in another app.
 */
private boolean externalIntents = false;
/**
 * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a page
 * which started loading before the menu existed still shows the refresh indicator.
 */
private boolean loading = false;

private boolean geolocationEnabled = true;

private boolean zoomEnabled = true;

/**
 * A WebView location request waiting for the runtime permission answer, with its origin.
 * onRequestPermissionsResult answers it and then clears both fields.
 */
private GeolocationPermissions.Callback geoCallback = null;
private String geoOrigin = null;
/**
 * Both permissions are requested together under request code 1, which onRequestPermissionsResult
 * matches.
 */
private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
private static ParentChecker parentChecker = new ParentChecker();

/**
 * Called with "onPause" and "onResume" from the lifecycle methods. getMethod finds only public
 * no-argument methods, so a name the WebView does not expose simply does nothing, and a null
 * webView skips the call.
 */
private void invokeWebViewMethod (String methodName) {
    // Calls the WebView method by reflection; failures are ignored
    if (webView != null)
        try {
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (final NoSuchMethodException e) {
        } catch (final IllegalAccessException e) {
        } catch (final InvocationTargetException e) {
        }
}

/**
 * Expands the refresh item's action view as a loading indicator. It does nothing until
 * onCreateOptionsMenu has set refreshItem, which is why that method checks the loading flag again.
 */
protected final void showRefreshIcon () {
    if (this.refreshItem != null)
        android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website151549_activity_title);
}
@Override
protected String getActivityTypeForAnalytics() {
    return  "Website";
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
    // Reachability is decided by the shared static ParentChecker with the key "material".
    return parentChecker.isReachable(this, "material");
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

    if (initResult == -1) {
        initResult = ActivityHelper.getActivityId(this);
    }

    setToolbarTitle(R.string.Website151549_activity_title);

    // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
    // getInstance, so this must run before any of them.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
	webView.setWebChromeClient(new Website151549ChromeClient());

    // Only turns the WebView setting on. Pages still go through onGeolocationPermissionsShowPrompt
    // before any location is shared.
    if (this.geolocationEnabled) {
        webView.getSettings().setGeolocationEnabled(true);
    }
	
	webView.setWebViewClient(new Website151549Client());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database folder is built from the package name, so it sits inside this app's own data
    // directory.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // On API 21 and later, mixed HTTP content is allowed in compatibility mode and this WebView
    // accepts third-party cookies.
    if (Build.VERSION.SDK_INT >= 21) { // Build.VERSION_CODES.LOLLIPOP
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
    }

    if (Build.VERSION.SDK_INT > 7) {
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // zoomEnabled drives pinch zoom, overview mode and the wide viewport together, while the
    // on-screen zoom buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are passed to an app through ACTION_VIEW with the URL and MIME type. If no app
    // accepts that pair, IntentUtils.openUrl is tried with the URL alone.
    webView.setDownloadListener(new DownloadListener() {
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                IntentUtils.openUrl(webView.getContext(), url);
            }
   } } );

    String initUrl = "";
    Intent callingIntent = getIntent();
    if (callingIntent != null) {
   	    initUrl = callingIntent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
    }
    if (initUrl != null && !initUrl.equals("")) {
   	    String url = "file:///android_asset/Website151549" + initUrl;
   	    webView.loadUrl(url);
    } else {
   	    if (savedInstanceState != null) { // Re-create the web view using the bundle
   		    webView.restoreState(savedInstanceState);
    	} else {
	        webView.loadUrl(getString(R.string.Website151549_webview_content));
    	}
    }
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
	// The WebViewClient collapses this item when a page finishes loading.
	this.refreshItem = menu.findItem(R.id.refresh);
	if (this.loading)
		this.showRefreshIcon();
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
	// Back first steps through the WebView's history. Only when no earlier page is left does the
	// key go to the superclass, which may close the screen.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		webView.goBack();
        return true;
	}
	return super.onKeyDown(keyCode, event);
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
	// Refresh reloads the current page and consumes the event. It does so even if the WebView is
	// missing.
	if (itemId == R.id.refresh) {
		if (this.webView != null)
			this.webView.reload();
		return true;
	}
	return super.onOptionsItemSelected(item);
}
@Override
protected void onPause() {
	super.onPause();
	invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 matches the requestPermissions calls in the chrome client. Location is granted only
    // if every result is PERMISSION_GRANTED. An empty array, meaning the request was cancelled,
    // counts as a denial. The answer is sent with retain false, so the WebView will prompt again
    // next time. Clearing the fields stops a later result from reusing the old callback.
    switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (geoCallback != null && geoOrigin != null) {
                boolean allPermissionsGranted = true;
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                } else {
                    allPermissionsGranted = false;
                }
                geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
                geoCallback = null;
                geoOrigin = null;
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

@Override
protected void onResume() {
	super.onResume();
	invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
}
@Override
public void onSaveInstanceState(Bundle outState) {
	// Saves the WebView's back/forward list. onCreate restores it when it is not given a
	// NAVIGATION_PAGE extra.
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
@Override
protected void setContentView() {
	setContentView(R.layout.webview_main);
}

/**
 * Client for a WebView, to handle view events.
 */
private final class Website151549Client extends WebViewClient {

    /**
     * The last URL seen or dispatched. When the WebView reports about:blank, it is used to reload
     * the page or to repeat the external launch.
     */
    String lastUrl;

	public Website151549Client () {
        this.lastUrl = "";
	}

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished (WebView webView, String url) {
        // Marks loading as finished, hides the refresh indicator and pushes cookies to storage.
        loading = false;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        loading = true;
        showRefreshIcon();
    }

    @Override
    public final void onReceivedError (WebView view, int errorCode,
            String description, String failingUrl) {
    }

    /**
     * Records the URI before trying, builds the intent with IntentUtils.createIntent for the given
     * scheme and starts it. Any exception shows a toast and returns false.
     */
    private boolean openIntentUri(Uri intentUri, String scheme) {
        this.lastUrl = intentUri.toString();
        try {
            Intent launchIntent = IntentUtils.createIntent(intentUri, scheme);
		    startActivity(launchIntent);
            return true;
	    } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    return false;
	    }
    }

    /**
     * Starts a plain intent for the action and URI. An errorMessageId of 0 turns off the failure
     * toast.
     */
    private boolean startActivityForUri (String action, Uri uri, int errorMessageId) {
        this.lastUrl = uri.toString();
        try {
		    Intent launchIntent = new Intent(action, uri);
		    startActivity(launchIntent);
		    return true;
        } catch (Exception e) {
        	if (errorMessageId != 0)
                Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
    		return false;
        }
    }

    /**
     * Returns true when the link was handled here and the WebView must not load it, and false to
     * let the WebView load it. The order of the checks matters: app links, then tel, sms and smsto
     * (only when externalIntents is off), mailto, geo, market and vnd.youtube, then the
     * externalIntents branch, then the asset root, about:blank and everything else. For example,
     * "tel:123" becomes a dial URI and opens ACTION_DIAL. It returns true even when no dialer
     * exists, showing a toast instead.
     */
    private boolean handleUrlLoad(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        String urlString = uri.toString();
        if (UriUtils.isAppLink(uri)) {
            if (!IntentUtils.openAppLink(Website151549.this, uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = uri.toString();
            return true;
        } else if ("tel".equals(scheme)) {
		    Uri callUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
            startActivityForUri("android.intent.action.DIAL", callUri, R.string.dialer_not_available);
            return true;
        } else if (!externalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            Uri smsUri = IntentFactory.prepareUri(uri, 5432);
            openIntentUri(smsUri, scheme);
            return true;
        } else if ("mailto".equals(scheme)) {
		    Uri mailUri = IntentFactory.prepareUri(uri, 5418);
            startActivityForUri(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
            return true;
        } else if ("geo".equals(scheme)) {
		    Uri geoUri = IntentFactory.prepareUri(uri, 5418);
            startActivityForUri(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
            return true;
        } else if ("market".equals(scheme)) {
		    Uri marketUri = IntentFactory.prepareUri(uri, 5432);
            startActivityForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            return true;
        } else if ("vnd.youtube".equals(scheme)) {
		    Uri ytUri = IntentFactory.prepareUri(uri, 5383);
            startActivityForUri(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
            return true;
        } else if (externalIntents) {
            String openableUri = null;
            Uri normalizedUri = null;
    	    try {
    		    if (UriUtils.isWebUri(uri)) {
        	        this.lastUrl = urlString;
        	        return false;
                }
                normalizedUri  = IntentFactory.toExternalUri(uri);
                openableUri = normalizedUri.toString();
    		    try {
                	IntentUtils.openUrl(view.getContext(), openableUri);
    		    } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		    }
                this.lastUrl = openableUri;
    		    return true;
	        } catch (Exception e2) {
                // Any other exception ends up here. If the conversion had already succeeded, the
                // toast names the converted URI and lastUrl records it; otherwise the original URI
                // is named and recorded. Either way the link is treated as handled.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else if (normalizedUri != null){
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(normalizedUri)), Toast.LENGTH_SHORT).show();
        		    this.lastUrl = openableUri;
    			    return true;
				} else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = urlString;
    		    return true;
            }
        } else if ("file:///android_asset/webkit/".equals(urlString)) {
            return false;
        } else if ("about:blank".equalsIgnoreCase(urlString)) {
        	// First check if this was due to intents. In this case, handle
        	// this.lastUrl so the actual Intent is triggered and managed by the system.
            // Notice this part uses the "Last Url" instead of the uri in argument.
            Uri lastUri = Uri.parse(this.lastUrl);
            if (lastUri != null) {
                String scheme2 = lastUri.getScheme();
                // If lastUrl had one of these schemes, handleUrlLoad runs again on it, so for
                // instance a blank page after a geo link reopens the map app. Any other lastUrl is
                // reloaded in the WebView.
                boolean specialScheme1 = (
                   "mivorio".equals(scheme2) || "tel".equals(scheme2) 
                || "mailto".equals(scheme2) || "geo".equals(scheme2) 
                || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) 
                || "sms".equals(scheme2) || "smsto".equals(scheme2));
                if (specialScheme1) {
                    handleUrlLoad(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;                	
                }
            }

		    view.loadUrl(this.lastUrl);
            return true;
        } else { // Any other URL loads inside the same WebView
            // Note that "about:blank" may also appear if the previous url load
            // triggered an error. So we also have to keep the url before all this to
            // be able to "load" something meaningful at this point.
            this.lastUrl = urlString;
            return false;
        }
    }

    /**
     * On API 24 and later the WebView calls this overload with the request's URL. Older versions
     * use the string overload below, and both end in handleUrlLoad.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
	public final boolean shouldOverrideUrlLoading(WebView view,
			WebResourceRequest request) {
        return handleUrlLoad(view, request.getUrl());
    }

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null or empty URL is consumed without loading anything, and lastUrl takes that value.
        if (url != null && !url.equals("")) {
            Uri uri = Uri.parse(url);
            return handleUrlLoad(view, uri);
        } else {
        	// Empty URLs are consumed without loading anything
            this.lastUrl = url;
            return true;
        }
    }

    @Override
	public final WebResourceResponse shouldInterceptRequest(WebView view,
			String url) {
        return super.shouldInterceptRequest(view, url);
    }
}

private final class Website151549ChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the size the page estimated, so an estimate of 5 MB raises the quota to 10
        // MB.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // When geolocation is off, every request is denied at once. If both location permissions
        // are already held, the request is granted without being remembered. Otherwise the
        // callback is stored and permission is requested, either after a rationale dialog or
        // directly. The answer arrives in onRequestPermissionsResult.
        if (geolocationEnabled) {
            if (ContextCompat.checkSelfPermission(Website151549.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website151549.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website151549.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website151549.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    String permissionRationaleMsg = getString(R.string.location_permission_request);

                    // OK starts the permission request, which is answered in
                    // onRequestPermissionsResult. Cancel denies the stored request right away, as
                    // does dismissing the dialog through the cancel listener below.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website151549.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    OnCancelListener dialogCancelListener = new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder onPositive = new AlertDialog.Builder(Website151549.this)
                            .setMessage(permissionRationaleMsg)
                            .setPositiveButton(android.R.string.ok, dialogClickListener)
                            .setNegativeButton(android.R.string.cancel, dialogClickListener)
                            .setOnCancelListener(dialogCancelListener);
                    onPositive.create().show();
                } else {
                    ActivityCompat.requestPermissions(Website151549.this, locationPermissions, 1);
                }
            }
        } else {
            callback.invoke(origin, false, false);
        }
    }
}

}
