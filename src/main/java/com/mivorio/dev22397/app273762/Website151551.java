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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
 * Shows one site in a WebView. It sends non-web schemes to other apps, asks for location
 * permission on a page's behalf, and animates a refresh menu item while loading.
 */
public class Website151551 extends MivorioActivity {

    /**
     * Indices 0 and 1 are checked one by one below, and the whole array is requested with code 1.
     */
    private static String[] LOCATION_PERMISSIONS = {
        "android.permission.ACCESS_FINE_LOCATION", 
        "android.permission.ACCESS_COARSE_LOCATION"
    };

    private static MivorioActivity.ParentChecker rationaleChecker = new MivorioActivity.ParentChecker();

    int themeIndex = -1;
    private int savedIndex = -1;
    private boolean useExternalHandler = false;
    private boolean loading = false;
    MenuItem refreshMenuItem;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingOrigin = null;

    WebView webView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151551_activity_title);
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
        return rationaleChecker.isReachable(this, "material");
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
        // Computed only once; a value set before onCreate is kept.
        if (themeIndex == -1)
            themeIndex = ActivityHelper.getActivityId(this);
        setToolbarTitle(R.string.Website151551_activity_title);
        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished, which need an existing instance.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new BrowserChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on Lollipop and later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState exists only from API 8.
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // All four zoom settings follow zoomEnabled. Built-in zoom stays usable by gesture because
        // the on-screen controls are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that views its URL and MIME type. If none exists, the
        // URL goes to IntentUtils.openInBrowser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is absent; null and "" both fall through.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String pagePath = "file:///android_asset/Website151551" + navigationPage;
            webView.loadUrl(pagePath);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website151551_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A page can start loading before the menu exists. The loading flag lets the refresh item
        // catch up once it is created.
        if (loading)
            startRefreshAnimation();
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
        // Back walks the WebView history first; only when there is none does the activity handle
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null)
                    webView.reload();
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
        // Only request code 1 is handled here, and only while a geolocation prompt is waiting.
        // Both location requests below use code 1; every other result goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only if every permission was granted. An empty result array, as sent
        // for an interrupted request, counts as a denial.
        boolean allowed = false;
        if (grantResults.length > 0) {
            allowed = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }
        // The last argument false keeps the decision from being retained, so the page is asked
        // again on its next request.
        pendingGeoCallback.invoke(pendingOrigin, allowed, false);
        // Clearing both fields makes a later code-1 result go to the superclass instead of reusing
        // a spent callback.
        pendingGeoCallback = null;
        pendingOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved here and restored in onCreate only when no navigation page extra is given.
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

    private class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overrun raises the quota to twice the estimated size; an estimate of 5 MB gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied without asking.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }
            // The page is allowed without asking only when both fine and coarse location are
            // already granted. Otherwise both are requested together.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151551.this, LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website151551.this, LOCATION_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            }
            else
            {
                // Held until the permission result or the dialog answers. A second prompt arriving
                // first replaces both values.
                pendingGeoCallback = callback;
                pendingOrigin = origin;
                // If either permission needs a rationale, a message is shown first. The positive
                // button makes the request, and the negative button or a cancel denies the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website151551.this, LOCATION_PERMISSIONS[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website151551.this, LOCATION_PERMISSIONS[1]))
                {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website151551.this, LOCATION_PERMISSIONS, 1);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingGeoCallback.invoke(pendingOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website151551.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
                else
                {
                    ActivityCompat.requestPermissions(Website151551.this, LOCATION_PERMISSIONS, 1);
                }
            }
        }
    }

    private class PageWebViewClient extends WebViewClient {

        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            // Cookies are synced after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and later; both overloads go through handleUrlOverride.
            final Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads, and lastUrl takes that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));        }

        private boolean launchExternalUri(Uri uri, String externalHandler)
        {
            // As in launchIntent, lastUrl is recorded before trying, so a failed launch is still
            // remembered.
            lastUrl = uri.toString();;
            try {
                Intent intent = IntentUtils.createIntent(uri, externalHandler);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and false when the WebView should load it.
         * Custom schemes are checked first, then the fixed schemes, so useExternalHandler affects
         * only sms, smsto and ordinary URLs.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentUtils.openAppLink(Website151551.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler) {
                Uri browserUri = null;
                String browserUrl = null;
                try
                {
                    // Special URIs always load inside the WebView, even in external-handler mode.
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    browserUri = IntentFactory.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), browserUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = browserUrl;
                    return true;
                }
                catch (Exception e)
                {
                    if (UriUtils.isWebUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                    else if (browserUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(browserUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = browserUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            else
            {
                // This asset URL always loads in place without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url))
                    return false;
                // An about:blank navigation is never shown; it is replaced by lastUrl. If that URL
                // used one of the schemes listed below, it is sent through handleUrlOverride again
                // instead of being loaded.
                if ("about:blank".equalsIgnoreCase(url))
                {
                    // Instead of loading about:blank, go back to the previous URL
                    uri = Uri.parse(lastUrl);
                    boolean customScheme = false;
                    if (uri != null)
                    {
                        final String oldScheme = uri.getScheme();
                        // tel, mailto, geo, market, vnd.youtube, sms and smsto match the scheme
                        // branches above. A scheme added there must be added here too, or an
                        // about:blank after it would load it with view.loadUrl.
                        customScheme = "mivorio".equals(oldScheme) || "tel".equals(oldScheme) || "mailto".equals(oldScheme) || "geo".equals(oldScheme) || "market".equals(oldScheme) || "vnd.youtube".equals(oldScheme) || "sms".equals(oldScheme) || "smsto".equals(oldScheme);
                    }
                    if (customScheme)
                    {
                        handleUrlOverride(view, uri);
                        return true;
                    }
                    // Reloads the remembered page; lastUrl stays as it is so that another
                    // about:blank returns to the same page again.
                    view.loadUrl(lastUrl); // Do not change lastUrl!
                    return true; // consume the event
                }
                lastUrl = url;
                return false;
            }
        }
        private boolean launchIntent(String action, Uri uri, int errorMessage)
        {
            // lastUrl is set before the launch, even when the launch fails, so a following
            // about:blank re-dispatches this URI.
            lastUrl = uri.toString();;
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // An errorMessage of 0 suppresses the toast.
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
    /**
     * Calls a public no-argument WebView method by name. It does nothing when webView is null, and
     * the three caught reflection exceptions are ignored.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView == null)
            return;

        try
        {
            java.lang.reflect.Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
    }
    protected final void startRefreshAnimation()
    {
        // Before the menu exists this does nothing; onCreateOptionsMenu replays it through the
        // loading flag.
        if (refreshMenuItem == null)
            return;

        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
}
