/*
 * Shows a web page in a WebView, loading a page from the app's bundled asset folder named by an
 * intent extra, the WebView's saved state, or a URL taken from a string resource, in that order.
 * onCreate sets up JavaScript, DOM storage, databases, zoom and cookies, and creates the
 * CookieSyncManager that onPause, onResume and onPageFinished later fetch. Every navigation goes
 * through WebPageClient.handleUrl, which passes tel, sms, mailto, geo, market, vnd.youtube and app
 * links to other apps and records lastUrl so an about:blank load can replay it. Geolocation
 * prompts go through WebChromeHandler, which answers at once or parks the callback in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers it. The loading flag, set by the page
 * callbacks, drives the refresh menu indicator.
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
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity displaying the WebView
 */
public class Website151550 extends MivorioActivity {

    // The native view that loads and displays the web page
    WebView webView;

    // Current theme behavior
    int themeId = -1;

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants the page access only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so it is shared by every instance of the activity; it is used here only by
     * isParentReachable.
     */
    private static ParentChecker helper = new ParentChecker();
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    private int pendingValue =-1;

    /**
     * While false, its initial value, sms and smsto links go through launchIntentForUri; when true
     * they skip that branch and fall into the external-open branch with all other non-web URLs.
     */
    private boolean openExternally=false;
    /**
     * Written by onPageStarted and onPageFinished and read by onCreateOptionsMenu, so a load that
     * starts before the menu exists still shows the indicator.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; when false,
     * every page request for location is denied without asking.
     */
    private boolean geolocationEnabled = true;
    /**
     * One switch for four zoom-related settings applied together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * A pending geolocation request; callback and origin are set together when permissions must be
     * asked and are cleared in onRequestPermissionsResult once answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Invokes a no-argument method of the WebView by name, ignoring any failure.
     *
     * @param methodName Name of the method to obtain.
     */
    private void invokeWebViewMethod(String methodName) {
        // Before onCreate assigns the WebView the call does nothing.
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included; if the running
                // platform lacks the method, NoSuchMethodException is caught and the call becomes
                // a no-op.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Checks that a navigation page does not step out of the activity's asset folder.
     *
     * @param page Page path relative to the asset folder.
     */
    private static boolean isWithinAssetFolder(String page) {
        // Decoding first turns "%2E%2E" into "..", and backslashes become slashes, so "a\..\b"
        // splits like "a/../b"; for "/sub/../x.html" the segments are "", "sub", "..", "x.html",
        // giving false, while "/a..b/x.html" passes because no segment is exactly "..".
        String decoded = Uri.decode(page).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the refresh indicator on the refresh menu item
     */
    protected final void startRefreshIndicator() {
        // Before the menu exists this does nothing; onCreateOptionsMenu replays the indicator from
        // the loading flag.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151550_activity_title);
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
        // Delegates to the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back navigation through WebView history is done in onKeyDown, which consumes the back
        // key while the WebView can go back; this override only defers to the superclass.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is looked up only while themeId still holds the -1 sentinel.
        if (themeId == -1) {
            themeId = ActivityHelper.getActivityId(this);
        }

        setToolbarTitle(R.string.Website151550_activity_title);

        // Initialize the CookieSyncManager
        CookieSyncManager.createInstance(this);

        // Obtain the WebView
        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client handles geolocation prompts and database quota overruns; see
        // WebChromeHandler.
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages may open windows from script without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Turn on HTML5 features
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package "x.y" gives
        // "/data/data/x.y/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance exist only from API 21, so older
        // devices keep their defaults.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plug-in support for API levels above 7.
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Set zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // Wide viewport plus overview mode lay the page out at its declared width and start zoomed
        // out to fit the screen.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Let another app handle the download
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The download goes to any app that accepts the URL with the server's MIME type;
                // if none does, IntentUtils.openUrl is tried with the URL alone.
                i.setDataAndType( Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException fnfe) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load the page, either from the navigation page, the saved instance state or the resources
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("") && isWithinAssetFolder(page)) {
            String path = "file:///android_asset/Website151550" + page;
            webView.loadUrl(path);
        } else if (savedInstanceState != null) {
            // Use the WebView object to restore its state
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website151550_webview_content));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page-load callbacks can expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);

        // If we are loading a page, start the indicator
        if (loading) {
            // A page load can begin before the menu is created; this replays its indicator.
            startRefreshIndicator();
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
    	// The back key walks WebView history first; only when there is none does the activity
    	// handle it.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The event is consumed even when there is no WebView to reload.
        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause the WebView while the activity is not in the foreground
        invokeWebViewMethod("onPause");

        // Stop CookieSyncManager
        CookieSyncManager.getInstance().stopSync();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here; any other result
        // goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = false;
            // An empty results array counts as denied; with [GRANTED, DENIED] the loop sets
            // allowed back to false and stops.
            if (grantResults.length > 0) {
                allowed = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The third argument false tells the WebView not to retain the decision, so the origin
            // is asked again next time.
            geoCallback.invoke(geoOrigin, allowed, false);
            // Cleared so a later result with code 1 does not answer an already-answered callback.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Continue work when the user brings this activity back
        invokeWebViewMethod("onResume");

        // Start CookieSyncManager
        CookieSyncManager.getInstance().startSync();

    }

    /**
     * Only the WebView's history and state go into the bundle; onCreate restores it only when no
     * navigation page extra is given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Use the WebView object to do the work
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

    private final class WebChromeHandler extends android.webkit.WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overrun sets the quota to twice the estimated size, so an estimate of 5 MB
            // yields 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Fine and coarse location must both be granted to answer the page at once.
                if ((ContextCompat.checkSelfPermission(Website151550.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Website151550.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Save the callback and origin to use with the response
                    geoCallback = callback;
                    // Stored before asking because the dialog and permission results arrive later
                    // and must reach this callback.
                    geoOrigin = origin;
                    // Need to request the permissions
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website151550.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website151550.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // Reached when the system reports that a rationale should be shown,
                        // typically after an earlier refusal.
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // OK makes the real request; its answer arrives in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website151550.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the page immediately without requesting
                                        // permissions.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Explain to the user why we need the permissions first
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface id) {
                                // Dismissing the dialog without a button also denies the page.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website151550.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale needed, so permissions are requested directly.
                        ActivityCompat.requestPermissions(Website151550.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is turned off for this activity, so the page is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class WebPageClient extends android.webkit.WebViewClient {

        /**
         * Most recent URL handled, starting empty; the about:blank branch replays or reloads it.
         */
        String lastUrl = "";

        /**
         * Returns true when the app consumed the URL so the WebView must not load it, false to let
         * the WebView load it; app links are checked before any scheme.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String strUrl = url.toString();

            // App links never load in the WebView; a failed open shows a toast naming the link.
            if (UriUtils.isAppLink(url)) {
                if (!IntentUtils.openAppLink(Website151550.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with ACTION_DIAL.
                Uri telUri = IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(url, 5432);
                launchIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(url, 5418);
                launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(url, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(url, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri ytUri = IntentFactory.prepareUri(url, 5383);
                launchIntent(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri finalUri = null;
                String finalUrl = null;
                try {
                    if (UriUtils.isWebUri(url)) {
                        // Let the WebView load it
                        lastUrl = strUrl;
                        return false;
                    } else {
                        finalUri = IntentFactory.toExternalUri(url);
                        finalUrl = finalUri.toString();
                        try {
                            // Open the url outside the WebView
                            IntentUtils.openUrl(view.getContext(), finalUrl);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = finalUrl;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isWebUri(url)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(url))), Toast.LENGTH_SHORT).show();
                        lastUrl = strUrl;
                        return true;
                    }

                    if (finalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(finalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = finalUrl;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
                    lastUrl = strUrl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(strUrl)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(strUrl)) {
                // Handle the last url again if it used one of the handled schemes, else reload it
                boolean useLastUrl = false;
                // If lastUrl used a scheme handled above or one more custom scheme, it is handled
                // again, so a tel link followed by about:blank reopens the dialer; otherwise
                // lastUrl is loaded in the WebView.
                Uri uri = Uri.parse(lastUrl);
                if (uri != null) {
                    String lastScheme = uri.getScheme();

                    if ("geo".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "market".equals(lastScheme) ||
                            "mivorio".equals(lastScheme)|| "vnd.youtube".equals(lastScheme)) {
                        useLastUrl = true;
                    }
                }

                if (useLastUrl) {
                    handleUrl(view, uri);
                    return true;
                }

                view.loadUrl(lastUrl);
                return true;
            } else {
                // Any other URL, such as an http page while openExternally is false, is recorded
                // and loaded by the WebView.
                lastUrl = strUrl;
                return false;
            }
        }

        /**
         * lastUrl is set before the launch, so an about:blank replay can find it even if the
         * launch fails; handleUrl returns true whatever this returns.
         */
        private boolean launchIntent(String intentAction, Uri uri, int failMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
            } catch (Exception e) {
                // A message id of 0 suppresses the toast.
                if (failMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * The sms intent is built by IntentUtils.createIntent from the URI and its scheme.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag so a menu created later shows no indicator, then collapses any
            // visible one.
            loading = false;
            if (refreshItem != null) {
                // Stop the indicator
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Sync any changes to cookies
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Expands the indicator if the menu exists; otherwise onCreateOptionsMenu picks it up
            // from the flag.
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }
    }
}
