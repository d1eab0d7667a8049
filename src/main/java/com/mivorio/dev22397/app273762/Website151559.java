/*
 * Hosts a WebView screen that loads either a bundled asset page named by an intent extra, the
 * restored WebView state, or a default URL from resources. The WebViewClient decides for each
 * navigation whether the WebView loads it or an external app is started, based on the URI scheme.
 * It keeps the last handled URL so that a later about:blank can be redirected. The WebChromeClient
 * answers HTML5 geolocation prompts through the runtime permission flow, and
 * onRequestPermissionsResult finishes that flow using the callback and origin stored in fields.
 * Page start and finish events expand and collapse the refresh menu item's action view, and cookie
 * syncing follows the activity lifecycle.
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

public class Website151559 extends MivorioActivity {

    /**
     * Grows web database quotas and answers geolocation prompts, possibly later through a dialog
     * or the permission result callback.
     */
    private final class ChromeClientImpl extends WebChromeClient {
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimatedSize of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off, the origin is denied at once without asking the user.
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow immediately; the
                // false third argument means WebView does not remember the grant.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Website151559.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website151559.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept in fields so the dialog listeners or onRequestPermissionsResult can
                    // answer later; a second prompt before an answer replaces the earlier pair.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // A rationale dialog is shown first only when the system reports that either
                    // permission should be explained.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website151559.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website151559.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onFinish = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the stored callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Website151559.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel denies the origin so the page's request does not
                                        // wait forever.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        // Dismissing the dialog without a button, such as with back, is treated as
                        // a denial too.
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Website151559.this))
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, onFinish)
                                .setNegativeButton(android.R.string.cancel, onFinish)
                                .setOnCancelListener(onCancel)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website151559.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation either to the WebView or to an external app; lastUrl records the last
     * handled URL so an about:blank navigation can be redirected.
     */
    private final class UrlHandlingClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Builds an intent for the URI and starts it, showing a toast and returning false when no
         * activity can take it; lastUrl is updated either way.
         */
        private boolean handleUri(Uri uri, String scheme) {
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
         * Returns true when the navigation has been consumed and the WebView must not load it,
         * false to let the WebView load it; the checks run in order, so the first matching scheme
         * wins.
         */
        private boolean handleOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // mivorio URIs are checked first and always consumed, even when opening them fails.
            if (UriUtils.isAppLink(uri)) {
                if(!IntentUtils.openAppLink(Website151559.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // ACTION_DIAL only opens the dialer with the number filled in, it does not place the
            // call.
            if ("tel".equals(scheme)) {
                startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // SMS links are handled here only without custom URL handling; with it on, they fall
            // through to the generic external-opening branch below.
            if (!customUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                handleUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With custom handling, web URIs load in the WebView and every other URI is converted
            // by IntentFactory.toExternalUri and opened outside.
            if (customUrlHandling) {
                Uri fallbackUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    url = fallbackUri.toString();
                    try {
                        // A missing handler only shows a toast; the navigation is still consumed
                        // below.
                        IntentUtils.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            }
            // This asset URL loads normally and, unlike other loads, does not replace lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // about:blank itself is never loaded: if the previous URL had an intercepted scheme it
            // is dispatched again, else the previous URL is reloaded in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean intercepted = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // For example, lastUrl "tel:123" makes this true, so the tel branch opens the
                    // dialer again.
                    intercepted = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (intercepted) {
                    handleOverride(view, lastUri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }

        /**
         * Starts an intent with the given action; a fallbackMessage of 0 suppresses the toast on
         * failure.
         */
        private boolean startIntent(String intentAction, Uri uri, int fallbackMessage) {
            lastUrl = uri.toString();
            try {
                Intent callIntent = new Intent(intentAction, uri);
                startActivity(callIntent);
                return true;
            } catch (Exception e) {
                if (fallbackMessage != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleOverride(view, Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String data) {
            return super.shouldInterceptRequest(view, data);
        }
    }
    /**
     * Requested together with request code 1; both must be granted for geolocation to be allowed.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so a single checker is shared by all instances of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means no id has been assigned yet.
     */
    int sessionId = -1;

    private int state = -1;
    /**
     * Chooses between the per-scheme handling and the generic external-opening branch in
     * handleOverride.
     */
    private boolean customUrlHandling = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, set while a permission request or rationale dialog is
     * outstanding and cleared once answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds public methods only; when the method does not exist the call
                // silently does nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    protected final void updateRefreshItem() {
        // Also called from onCreateOptionsMenu, because the menu may be created after a page has
        // already started loading.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151559_activity_title);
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
        // Delegates to the shared checker with the key "material".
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
        // The id is assigned only while still unset.
        if (sessionId == -1) {
            sessionId = ActivityHelper.getActivityId(this);
        }
        setToolbarTitle(R.string.Website151559_activity_title);
        String page = "";
        // Must run before any CookieSyncManager.getInstance call in the client and lifecycle
        // methods.
        CookieSyncManager.createInstance(this);
        this.webView= (WebView)findViewById(R.id.webView1);
        // Both clients are set before the first loadUrl so the very first navigation passes
        // through them.
        this.webView.setWebChromeClient(new ChromeClientImpl());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlHandlingClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // With a package named com.example this gives "/data/data/com.example/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mode 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE; third-party cookies are
            // accepted as well.
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all four zoom and viewport settings; on-screen zoom buttons stay
        // hidden, so only pinch zooming remains.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to an external viewer for the URL and MIME type; if none handles that type,
        // the bare URL is opened instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is a path suffix under the bundled asset folder.
            page = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }
        // Priority is the page extra, then saved WebView state, then the default URL resource.
        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website151559_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Website151559" + page);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so the client callbacks can expand and collapse it.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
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
        // Key code 4 is KEYCODE_BACK; back first walks the WebView history and reaches the
        // superclass only when no earlier page exists.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; reload is skipped if the WebView is not set.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused by reflection and cookie syncing stops until onResume restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a pending geolocation prompt is handled here; everything else
        // goes to the superclass.
        if (requestCode != 1 ||
                geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Granted only when results are non-empty and every entry is granted; an empty array, as
        // from an interrupted request, denies.
        if (grantResults.length > 0) {
            granted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        geoCallback.invoke(geoOrigin, granted, false);
        // Cleared so a later code-1 result cannot answer a prompt that has already been answered.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history that onCreate restores when no page extra is given.
        this.webView.saveState(outState);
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
        // The layout must contain the webView1 view that onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
