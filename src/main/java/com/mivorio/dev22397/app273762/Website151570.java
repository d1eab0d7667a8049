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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import java.lang.reflect.Method;

public class Website151570 extends MivorioActivity  {

    private static String[] locationPermissions = { 
		   Manifest.permission.ACCESS_FINE_LOCATION,
		   Manifest.permission.ACCESS_COARSE_LOCATION  
    };

    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    WebView webView;

    MenuItem refreshItem;
    int sectionId = -1;

    private int savedIndex = -1;
    private boolean openExternally = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Call a public no-argument WebView method by name through reflection. If the method is
     * missing or the call fails, nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch (NoSuchMethodException ex) {
                // Do nothing since not available
            }
            catch (IllegalAccessException ex) {
                // Do nothing
            }
            catch (InvocationTargetException ex) {
                // Do nothing
            }
        }
    }
    
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151570_activity_title);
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init section id
        if (sectionId == -1) {
            sectionId = ActivityHelper.getActivityId(this);
        }

        // Set title
        setToolbarTitle(R.string.Website151570_activity_title);

        // This must run before any CookieSyncManager.getInstance call in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        WebSettings webSettings = null;

        // Get web view
        webView = (WebView)findViewById(R.id.webView1);

        // Set custom web view client to handle messages from page
        webView.setWebChromeClient(new ChromeClient());

        // Support geo location (if enabled)
        if (geolocationEnabled) {
            webSettings = webView.getSettings();
            webSettings.setGeolocationEnabled(true);
        }

        // Set custom intercept web view client to handle messages from page
        webView.setWebViewClient(new UrlLoadingClient());

        // General web view settings
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webSettings.setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies need API 21 or later.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webSettings.setPluginState(WebSettings.PluginState.ON);    
        }
        // Setup zoom options
        webSettings.setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(zoomEnabled);
        webSettings.setLoadWithOverviewMode(zoomEnabled);
        webSettings.setUseWideViewPort(zoomEnabled);
 
        webView.setDownloadListener(new DownloadListener() {
            @Override
        	public void onDownloadStart(String url, String userAgent,
                	String contentDisposition, String mime_type, long size) {
            	
        		// Downloads go to another app with the url and mime type. The web view itself
        		// never saves them.
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setDataAndType(Uri.parse(url), mime_type);
        		
        		try
        		{
            		startActivity(i);
        		}
        		catch (ActivityNotFoundException ex)
        		{
        			// No activity handles this type, so fall back to opening the url directly
        	    	IntentUtils.openUrl(webView.getContext(), url);
        		}
        	}
        });
    
 	    // If there is a page to navigate to, go there
	    // Otherwise restore the saved state, or go to the start page
	    String urlToLoad = "";

	    // Did parent pass a link along?
	    Intent myIntent = getIntent();
	    if (myIntent != null) {
	        urlToLoad = myIntent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");        	
	    }

	    if (urlToLoad != null && !urlToLoad.equals("")) {
	        // Load page from the assets
	        String url = "file:///android_asset/Website151570" + urlToLoad;
	        webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restore state since we have been swapped out and now back in
            webView.restoreState(savedInstanceState);
        } else {
	        // Load start page
	        urlToLoad = getString(R.string.Website151570_webview_content);
	        webView.loadUrl(urlToLoad);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // Check if we are loading when we are created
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
	    // Back steps through the web view history first and leaves the screen only when there is
	    // none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    // This method will be called when our runtime permission request is responded to by user
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code passed to requestPermissions in the geolocation prompt
            // below.
            case 1: {
                // We only handle location permission request
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {

                    // Check if location permissions was granted
                    boolean allowed = false;
                    // Every requested permission must be granted. The first denial breaks out with
                    // allowed false. An empty result array also counts as a denial; this happens
                    // when the request was interrupted.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                            allowed = true;
                        }
                    } else {
                        allowed = false;
                    }

                    // Notify the web view on the decision
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);

                    // Clear the pending prompt so that a later result with code 1 and nothing
                    // pending falls through to the superclass.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }

            default: {
                // We can let superclass handle this
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Only the web view state goes into the bundle. onCreate restores it when no page was passed
     * in the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        // Tell web view to save its state
        webView.saveState(b);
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
        // Set layout for this screen
	    setContentView(R.layout.webview_main);
    }

    private final class UrlLoadingClient extends WebViewClient {

        // Keep track of last url load request
        // This will be used later to check when for example a vnd. link was
        // clicked, and we need to reload with the current page loaded
		private String lastUrl = "";

        private boolean startIntentUri(Uri uri, String type) {
            // Record the url before trying to launch, so the about:blank handling can replay it
            // even if the launch fails.
            lastUrl = uri.toString();

            try {
            	Intent smsintent = IntentUtils.createIntent(uri, type);
                startActivity(smsintent);
            }
            catch (Exception e) {
                // We could not handle the link, so just inform the user
            	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); 
            	return false;
            }

            return true;
        }
    	
 	    private boolean launchActivityForUri(String action, Uri uri, int noActivityFoundId) {
 	    	// Same as in startIntentUri: record first, so a failed launch can still be replayed.
 	    	lastUrl = uri.toString();

            try {
 				Intent dialintent = new Intent(action, uri);
 			    startActivity(dialintent);
            }
 	    	catch (Exception e) {
                // Zero means no message resource, so the failure stays silent.
                if (noActivityFoundId != 0) {
                    Toast.makeText(getApplicationContext(), noActivityFoundId, Toast.LENGTH_SHORT).show();
                }

                return false;
 	    	}
 	    	
 	    	return true;
 	    }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Special links never load in the web view, even when opening them failed.
            if (UriUtils.isAppLink(uri)) {
                // Try to open the uri with our own link handling

                boolean couldIntent = IntentUtils.openAppLink(Website151570.this, uri);
                if (!couldIntent) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                // Do not load in the web view
                return true;
            } else if ("tel".equals(scheme)) {
                // Both branches return true. A tel link never loads in the web view, whether or
                // not a dialer was found.
                if (launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available)) {
                    return true;
                } else {
                    return true;
                }
            } else if ((!openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme) )) {
                // An sms uri
            	startIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
            	return true;
            } else if ("mailto".equals(scheme)) {
                // Pass mailto urls to a proper application
                if (launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured)) {
                    return true;
                } else {
                    return true;
                }
            } else if ("geo".equals(scheme)) {
                // Pass geo urls to a proper application
                if (launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location)) {
                    return true;
                } else {
                    return true;
                }
            } else if ("market".equals(scheme)) {
                // Pass market url to a proper application
                if (launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link)) {
                    return true;
                } else {
                    return true;
                }
            } else if ("vnd.youtube".equals(scheme)) {
                // Pass youtube urls to a proper application
                if (launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url)) {
                    return true;
                } else {
                    return true;
                }
            } else if (openExternally) {
                // We are always to be opened externally and not inside the web view
                Uri uri2 = null;
                String url2 = null;

                try {
                    if ((UriUtils.isWebUri(uri))) {
                        // Let the web view load it
                        lastUrl = uriString;
                        return false;
                    }

                    uri2 = IntentFactory.toExternalUri(uri);
                    url2 = uri2.toString();

                    try {
                        // Open the converted url outside of the web view
                        IntentUtils.openUrl(view.getContext(), url2);
                    }
                    catch (ActivityNotFoundException ex) {
                        // We could not handle the link, so just inform the user
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url2;

                    return true;
                }
                catch (Exception ex) {
                    // Could not open the link externally

                    // Check if we can figure out a reasonable name for what it tried to open
                    String urlName;
                    if (UriUtils.isWebUri(uri)) {
                        urlName = UriUtils.formatForDisplay(UriUtils.getDisplayName(uri));
                    }
                    else {
                        // The url was converted, but opening it still failed. Name the converted
                        // link in the message.
                        if (uri2 != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri2)), Toast.LENGTH_SHORT).show();
                            lastUrl = url2;

                            return true;
                        }
                        urlName = UriUtils.getDisplayName(uri);
                    }

                    // Inform the user that the url could not be opened, we do not load it this time
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlName), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;

                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // Load the page as is
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // Check whether the last url used one of the specially handled schemes
                Uri lastRequestedUri = Uri.parse(lastUrl);

                boolean lastWasScheme = false;
                if (lastRequestedUri != null) {
                    String lastScheme = lastRequestedUri.getScheme();
                    lastWasScheme = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)
                            ;
                }
                // Replay the handling of the last special scheme rather than showing a blank page.
                // Any other last url is reloaded instead.
                if (lastWasScheme) {
                    // Same as in previous section, we re-run the special handling code
                    handleUrl(view, lastRequestedUri);
                    return true;
                } else {
                    // Else, it was a normal url, so reload it so we get to see the correct content in web view
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Remember every url the web view is allowed to load, so about:blank can reload it.
            lastUrl = uriString;

            // Continue loading
            return false;
        }

    	@Override
    	public void onLoadResource(WebView view, String url) {
    	}

    	@Override
    	public void onPageFinished(WebView view, String url) {
            // The page is done, so stop the refresh animation and push cookies to storage after
            // each page.
            loading = false;

            // Is there a refresh icon in menu?
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
    	}

    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// Set the flag first, so a menu created later in onCreateOptionsMenu can still start
    		// the animation.
    		loading = true;
    		startRefreshAnimation();
    	}

    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    	}
    	
    	@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}

        /**
         * Newer platforms call this overload, and it routes through the same handler as the string
         * version below.
         */
        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty url is never loaded; it is only recorded.
    		if (url == null || url.equals("")) {
    			lastUrl = url;
    			return true;
    		}

            return handleUrl(view, Uri.parse(url));
		}
	}

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the size the page estimated, so a request estimating 5 MB gets a 10 MB
            // quota. This leaves room for the database to grow before it asks again.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is disabled, every prompt is denied without being remembered.
            if (geolocationEnabled) {
                // Only allow location access when both fine and coarse location are already
                // granted. The last argument false means the web view does not remember the
                // decision.
                if (ContextCompat.checkSelfPermission(Website151570.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Website151570.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Allow it since we already have permission to use location(s)
                    // We do not track the location so do not store permissions
                    callback.invoke(origin, true, false);
                } else {
                    // Request permission at runtime
                    // Remember callback and origin for when the result arrives
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Show the explanation dialog only when the system says a rationale is due.
                    // Otherwise ask for permission straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website151570.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website151570.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Open custom dialog that explains why we need permission
                        String message = getString(R.string.location_permission_request);

                        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request location permissions
                                        ActivityCompat.requestPermissions(Website151570.this, locationPermissions, 1);
                                        break;
                                    }

                                    // Decline reports denial to the page without storing the
                                    // decision.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Deny location permission
                                        // We do not store this decision
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };

                        // Dismissing the dialog counts as a denial, the same as the negative
                        // button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Deny web view geo location to use permissions
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website151570.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();
                    } else {
                        // Ok to request permission
                        ActivityCompat.requestPermissions(Website151570.this, locationPermissions, 1);
                    }
                }
            } else {
                // Deny since geolocation is disabled
                // We do not store this decision
                callback.invoke(origin, false, false);
            }
        }
    }
}
