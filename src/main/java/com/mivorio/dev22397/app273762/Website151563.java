/*
 * Hosts one WebView in an Android activity, picks its first page and decides for each navigation
 * whether the WebView loads the URL or another app opens it. UrlWebViewClient routes links by
 * scheme and keeps the last routed URL in lastUrl, so a later about:blank navigation can replay
 * it. GeolocationChromeClient answers page location prompts; when runtime permissions must be
 * requested it parks the callback and origin in activity fields, and onRequestPermissionsResult
 * answers and clears them. The loading flag and refreshMenuItem are shared by the page-load
 * callbacks and menu creation, so the refresh indicator is shown whichever of the two happens
 * first. Lifecycle methods pause and resume the WebView and cookie syncing, and save the WebView
 * state for onCreate to restore.
 */
package com.mivorio.dev22397.app273762;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Website151563 extends MivorioActivity {
    /**
     * Both location permissions are requested together with request code 1, and
     * onRequestPermissionsResult matches on that code.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Navigation router: handleUrl returns true when it consumed the URL and the WebView must not
     * load it, and false to let the WebView load it.
     */
    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Starts empty; each path in handleUrl sets it except the webkit asset URL and the
         * about:blank replay, which read it.
         */
        String lastUrl = "";

        /**
         * Records the URI, then starts an activity for the given action; any exception is caught
         * and shows the message only when emptyMessageId is non-zero. The callers in handleUrl
         * ignore the returned success flag and report the URL as handled either way.
         */
        private boolean launchActivity(final String intentAction, final Uri url, final int emptyMessageId) {
            this.lastUrl = url.toString();

            try {
                Intent intent = new Intent(intentAction, url);
                Website151563.this.startActivity(intent);
                return true;
            } catch (final Exception exception) {
                if (emptyMessageId != 0) {
                    Toast.makeText(Website151563.this.getApplicationContext(), emptyMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like launchActivity, but the Intent comes from IntentUtils.createIntent for the scheme,
         * and a failure always shows the same no-app message.
         */
        private boolean launchIntent(final Uri uri, final String schema) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, schema);
                Website151563.this.startActivity(intent);
                return true;
            } catch (final Exception exception) {
                Toast.makeText(Website151563.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: app links, tel, sms/smsto (only outside external-link
         * mode), mailto, geo, market, vnd.youtube, then external-link mode, then the two special
         * URLs. Moving a check changes which branch wins; for example, in external-link mode an
         * sms link skips its own branch and reaches the external branch.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String schema = uri.getScheme();
            String url = uri.toString();
            // App links are always consumed, even when opening fails; the failure only shows a
            // message naming the link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Website151563.this, uri)) {
                    Context context = Website151563.this.getApplicationContext();
                    Toast.makeText(context, Website151563.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(schema)) {
                // The tel URI is turned into a dial URI and opened with ACTION_DIAL, which shows
                // the dialer with the number but does not place the call.
                Uri telUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchActivity(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }

            // SMS is handled here only when externalLinkMode is false.
            if (!Website151563.this.externalLinkMode && ("sms".equals(schema) || "smsto".equals(schema))) {
                launchIntent(IntentFactory.prepareUri(uri, 5432), schema);
                return true;
            }

            if ("mailto".equals(schema)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(schema)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(schema)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(schema)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external-link mode, web URIs stay in the WebView and every other URI is converted
            // by toExternalUri and handed to another app.
            if (Website151563.this.externalLinkMode) {
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    // A missing target app only shows a message; the link still counts as handled
                    // and lastUrl becomes the converted URL.
                    try {
                        IntentUtils.openUrl(webView.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website151563.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                    // fall through to the failure message below
                }

                // Reached only when a step in the try above threw something other than
                // ActivityNotFoundException. The message names the formatted web URI, else the
                // converted URI if conversion succeeded, else the raw URI; every case consumes the
                // navigation.
                Context context = Website151563.this.getApplicationContext();
                Website151563 website = Website151563.this;
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(context, website.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.getDisplayName(uri)) }), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                } else if (fallbackUri != null) {
                    Toast.makeText(context, website.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(fallbackUri) }), Toast.LENGTH_SHORT).show();
                    this.lastUrl = fallbackUrl;
                    return true;
                } else {
                    Toast.makeText(context, website.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(uri) }), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
            }

            // This exact asset URL is loaded by the WebView without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Scheme links can leave the WebView on about:blank, so the previous URL is replayed
            // instead of showing the blank page. For example, after a tel link lastUrl holds the
            // URI passed to launchActivity; its scheme matches below, so it runs through handleUrl
            // again and reopens the dialer, while an http lastUrl is simply reloaded.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the previous URL if it used one of the schemes handled above
                Uri previousUri = Uri.parse(this.lastUrl);
                boolean handledScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    // The list includes "mivorio", which has no branch of its own above, so it
                    // passes through the same checks as a fresh link.
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        handledScheme = true;
                    }
                }

                if (handledScheme) {
                    this.handleUrl(webView, previousUri);
                } else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }

            // Any other URL is recorded and left for the WebView to load.
            this.lastUrl = url;
            return false;
        }

        @Override
        public void onLoadResource(final WebView webView, String url) {
            return;
        }

        /**
         * Clears loading, collapses the refresh indicator, and flushes cookies to storage through
         * the CookieSyncManager created in onCreate.
         */
        @Override
        public void onPageFinished(final WebView webView, String url) {
            Website151563.this.loading = false;
            if (Website151563.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website151563.this.refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(final WebView webView, String url, final Bitmap favicon) {
            // Set before the indicator starts so that onCreateOptionsMenu, if the menu is built
            // later, still sees a load in progress.
            Website151563.this.loading = true;
            Website151563.this.startRefreshIndicator();
        }

        @Override
        public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * API 24 variant: the request already carries a parsed Uri, so it goes straight to
         * handleUrl.
         */
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // Null or empty URLs are consumed without loading and recorded as lastUrl; anything
            // else is parsed and routed.
            if (url != null && !url.equals("")) {
                return this.handleUrl(webView, Uri.parse(url));
            }

            this.lastUrl = url;
            return true;
        }
    }

    /**
     * Handles storage quota requests and page geolocation prompts.
     */
    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size and ignores the current quota, e.g. an estimate of
            // 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String pendingGeoOrigin, final GeolocationPermissions.Callback pendingGeoCallback) {
            // Three outcomes: geolocation disabled denies at once; both permissions already
            // granted allows at once; otherwise the prompt waits on a runtime permission request.
            // The third invoke argument is false, so WebView does not remember the answer for the
            // origin.
            if (Website151563.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151563.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website151563.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
                    return;
                }

                // Stored before any request or dialog so the dialog listeners and
                // onRequestPermissionsResult can answer this same prompt.
                Website151563.this.pendingGeoCallback = pendingGeoCallback;
                Website151563.this.pendingGeoOrigin = pendingGeoOrigin;
                // An explanation dialog is shown first only when the platform asks for a rationale
                // for either permission.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website151563.this, Manifest.permission.ACCESS_FINE_LOCATION) || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website151563.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String message = Website151563.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            // BUTTON_POSITIVE requests the permissions. BUTTON_NEGATIVE denies the
                            // page.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The answer arrives in onRequestPermissionsResult under
                                    // request code 1, which then invokes the stored callback.
                                    android.support.v4.app.ActivityCompat.requestPermissions(Website151563.this, Website151563.locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel denies the page right away, so no permission request
                                    // is made.
                                    Website151563.this.pendingGeoCallback.invoke(Website151563.this.pendingGeoOrigin, false, false);
                                default:
                            }
                        }
                    };
                    // Dismissing the dialog by back or outside touch also denies, so the page is
                    // never left waiting.
                    new android.support.v7.app.AlertDialog.Builder(Website151563.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            Website151563.this.pendingGeoCallback.invoke(Website151563.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    // No rationale needed, so the system permission dialog is shown directly.
                    android.support.v4.app.ActivityCompat.requestPermissions(Website151563.this, Website151563.locationPermissions, 1);
                }
            } else {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
        }
    }

    /**
     * Null until onCreateOptionsMenu runs; every use checks for null.
     */
    MenuItem refreshMenuItem;
    WebView webView;
    /**
     * -1 means unset; onCreate fills it from ActivityHelper.getActivityId.
     */
    int themeResId =-1;
    private int parentIndex = -1;
    /**
     * While false, handleUrl launches sms links itself and lets the WebView load unhandled web
     * URLs.
     */
    private boolean externalLinkMode = false;
    /**
     * Written by onPageStarted and onPageFinished, read by onCreateOptionsMenu.
     */
    private boolean loading = false;
    /**
     * Starts false; onCreate enables WebView geolocation only when it is true, and the chrome
     * client denies prompts when it is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Non-null only while a geolocation prompt waits on a permission request;
     * onRequestPermissionsResult clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website151563_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; lookup and
     * invocation failures are ignored, and a null webView makes it a no-op.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {

            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static checker with the "material" key.
        return Website151563.reachabilityChecker.isReachable(this, "material");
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
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.themeResId == -1) {
            this.themeResId = ActivityHelper.getActivityId(this);
        }

        this.setToolbarTitle(R.string.Website151563_activity_title);
        // Must run before any CookieSyncManager.getInstance call in the page callbacks, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);
        // Relies on the content view already holding R.id.webView1; setContentView() in this class
        // supplies webview_main.
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new GeolocationChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        // Installed before any loadUrl below, so the first page load already passes through the
        // routing and indicator callbacks.
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g. package "com.example" gives
        // "/data/data/com.example/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and later, mixed HTTP content is allowed in compatibility mode and third-party
        // cookies are accepted.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to an app that views the URL with its MIME type; if none exists,
        // the URL is opened through IntentUtils.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Website151563.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Context context = Website151563.this.webView.getContext();
                    IntentUtils.openUrl(context, url);
                }
            }
        });

        String lastUrl = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            lastUrl = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }

        if (lastUrl != null && !lastUrl.equals("")) {
            String str = "file:///android_asset/Website151563" + lastUrl;
            this.webView.loadUrl(str);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(this.getString(R.string.Website151563_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is captured for the page callbacks; if a load began before the menu existed,
        // the indicator is expanded now.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.startRefreshIndicator();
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
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back first walks the WebView history and leaves the activity only when no earlier page
        // exists; this assumes onCreate has set webView.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Reloads the current page; the event is consumed even when webView is null.
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause is reached by name; onResume undoes this and restarts cookie syncing.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only a code-1 result with a pending prompt is handled here; other results go to the
        // superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Granted only if the array is non-empty and every entry is granted, e.g. {GRANTED,
            // DENIED} gives false, and an empty array from an interrupted request also gives
            // false.
            boolean granted = false;
            if (grantResults.length > 0) {
                final int length = grantResults.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        granted = true;
                        break;
                    }
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    ++i;
                }
            }

            // Cleared after answering so a later result cannot answer a prompt that is already
            // finished.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Stores the WebView history in the bundle, which onCreate restores when no navigation
        // extra is given.
        this.webView.saveState(bundle);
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
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Expands the refresh item's action view to show loading; onPageFinished collapses it, and
     * nothing happens before the menu exists.
     */
    protected final void startRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }
}
