/*
 * Hosts one WebView screen that loads either a bundled asset page named by an intent extra, a
 * saved WebView state, or a default address from resources. The nested ChromeClient answers
 * storage-quota and geolocation prompts, parking a pending geolocation callback in shared fields
 * until onRequestPermissionsResult settles it. The nested UrlLoadingClient sorts each navigation
 * by scheme, hands phone, mail, map, store, video and SMS links to other apps, and keeps the last
 * URL so that a later about:blank can replay it. Page start and finish toggle the loading flag and
 * the refresh item's action view, and the pause and resume hooks pause the WebView and cookie
 * syncing.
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
 * The lifecycle hooks below configure, pause and resume the single WebView; the two nested clients
 * share its fields.
 */
public class Website151576 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Stays -1 until onCreate fills it from ActivityHelper, and is only filled while still -1.
     */
    int categoryId = -1;
    private int pageId = -1;
    /**
     * When true, handleUrl skips the direct SMS branch and routes every non-web scheme after the
     * fixed list through IntentFactory.toExternalUri.
     */
    private boolean useIntentFallback = false;
    /**
     * Set on page start and cleared on page finish, so a menu built in the middle of a load can
     * expand the refresh item right away.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    private final static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * A pending WebView geolocation answer, kept with its origin while a dialog or the system
     * permission request is open; onRequestPermissionsResult invokes it and then clears both
     * fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Rejects an asset path from the intent if any raw segment is "..", splitting on both slash
     * and backslash; for example "/../x" yields the segments "", "android_asset", "Website151576",
     * "..", "x" and returns false, while "/page.html" returns true.
     */
    private static boolean isInsideAssetFolder(String webLink) {
        String path = Uri.parse("file:///android_asset/Website151576" + webLink).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a no-argument WebView method by name through reflection and drops the three reflection
     * exceptions, so a missing method just does nothing.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Answers WebView storage quota and geolocation prompts.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a page estimating 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the flag off the final else denies without retaining the decision, so the page
            // can ask again.
            if (geolocationEnabled) {
                // Both fine and coarse permissions must already be granted to allow at once; the
                // third argument false means the answer is not remembered for the origin.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151576.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website151576.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept for the dialog buttons and for onRequestPermissionsResult, which
                    // answers the page once the system reply arrives.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // A rationale dialog is shown first if either permission wants one; otherwise
                    // the system request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website151576.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website151576.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Negative denies now. Positive asks the system, and the answer
                                // arrives in onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the value onRequestPermissionsResult
                                        // checks before answering the parked callback.
                                        ActivityCompat.requestPermissions(Website151576.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                }
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website151576.this);
                        builder
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onclickListener)
                                .setNegativeButton(android.R.string.cancel, onclickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Cancelling the dialog counts as a denial, so the page's
                                    // geolocation request is not left without an answer.
                                    public final void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                });
                        android.support.v7.app.AlertDialog dialog;
                        dialog = builder.create();
                        dialog.show();
                    } else {
                        // Same request code 1 as the dialog path.
                        ActivityCompat.requestPermissions(Website151576.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers while a geolocation callback is parked; any other request goes to the
        // superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean allowed = false;

            // Allowed ends true only if every result is granted: an empty array stays false, and
            // [GRANTED, DENIED] sets true and then false and stops.
            if(grantResults.length > 0) {
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }

                    allowed = true;
                }
            }
            this.geoCallback.invoke(this.geoOrigin, allowed, false);
            // Clearing both fields keeps a later result with code 1 from invoking the same
            // callback twice.
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Routes navigations by scheme, sends some to other apps, and tracks lastUrl so an about:blank
     * load can replay the previous target.
     */
    private final class UrlLoadingClient extends WebViewClient {
        /**
         * The most recent URL handed to an app or left for the WebView; the about:blank branch
         * reloads or re-dispatches it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI as lastUrl before trying, so it is set even when no activity matches;
         * any start failure shows the given message unless the resource id is 0.
         */
        private boolean launchIntent(String action, Uri uri, int messageResource) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception exception) {
                if (messageResource != 0) {
                    Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it,
         * false to let the WebView load it. Checks run in a fixed order: app links, tel, SMS (only
         * without the fallback flag), mailto, geo, market, vnd.youtube, the fallback branch, the
         * webkit asset URL, about:blank, and finally a normal load.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // App links are consumed even if opening fails; the user only sees a toast.
                if (!IntentUtils.openAppLink(Website151576.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                // Tel links go to the dialer with ACTION_DIAL after the number is converted by
                // UriUtils.toDialUri.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!useIntentFallback) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    // SMS links build their intent through IntentUtils.createIntent with the
                    // scheme passed along instead of a plain ACTION_VIEW.
                    openIntentUrl(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Reached only for schemes not caught above; web URIs load inline, others are
            // converted to an external URI and opened.
            if (useIntentFallback) {
                String fallbackUrl = null;
                Uri fallbackUri = null;

                // a failed conversion goes straight to the error toast below
                fallback:
                {
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            // Web URIs return false here, so the WebView loads them itself.
                            lastUrl = url;
                            return false;
                        }

                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                    } catch (Exception exception) {
                        break fallback;
                    }

                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException exception) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = fallbackUrl;
                        return true;
                    } catch (Exception exception) {
                    }
                }

                // Picks the toast text by how far the fallback got: the web-URI name, the
                // converted URI name (also recorded as lastUrl), or the original URI name.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else if (fallbackUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(fallbackUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // This asset URL is always left to the WebView and is not recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(url)) {
                // About:blank replays lastUrl: if it had one of the listed intercepted schemes it
                // is dispatched through handleUrl again, otherwise the WebView loads it directly.
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastUriIsIntercepted = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    lastUriIsIntercepted = "mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                }
                if (lastUriIsIntercepted) {
                    handleUrl(view, lastUri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }

            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // Null or empty URLs are swallowed so nothing loads, and lastUrl takes that value.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Newer WebViews call this request-based overload; both overloads end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrl(view, url);
        }

        /**
         * Like launchIntent, but the intent comes from IntentUtils.createIntent with the scheme,
         * and any failure shows the generic no-app toast.
         */
        private boolean openIntentUrl(Uri node, String protocol) {
            lastUrl = node.toString();
            try {
                Intent intent = IntentUtils.createIntent(node, protocol);
                startActivity(intent);
                return true;
            } catch (Exception e) {
            }
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }


        @Override
        public final void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after each page; the pause and resume hooks stop and restart this
            // syncing.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work by reflection alongside the activity pause.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView to match the pause call in onPause.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history so onCreate can restore it when no asset link was passed.
        webView.saveState(outState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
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
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (categoryId == -1) {
            categoryId = ActivityHelper.getActivityId(this);
        }
        setToolbarTitle(R.string.Website151576_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation stays disabled in the settings unless the flag is on; the chrome client also
        // denies prompts when it is off.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Points the WebView database at the app's own databases directory built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on API 21 and above, where those
        // calls exist.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The zoom flag controls pinch zoom, overview mode and wide viewport together, while
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to an app that can view the URL and MIME type; if none matches, the
        // URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String webLink = "";

        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be missing, which leaves webLink null; the null check below covers
            // that.
            webLink = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }

        // An asset link from the intent wins over saved state, which in turn wins over the default
        // content address from resources.
        if (webLink != null && !webLink.equals("") && isInsideAssetFolder(webLink)) {
            webView.loadUrl("file:///android_asset/Website151576" + webLink);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website151576_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after onPageStarted has run, so the loading flag re-expands the
        // refresh item here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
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
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first and only reaches the activity when there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }
}
