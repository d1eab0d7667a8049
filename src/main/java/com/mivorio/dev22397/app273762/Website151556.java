/*
 * Shows a page inside a WebView and decides, link by link, whether the WebView loads it or another
 * app opens it through an Intent. PageClient.handleUrl makes that choice for both
 * shouldOverrideUrlLoading overloads and keeps the most recent link in lastUrl, so a later
 * about:blank navigation can replay it. ChromeClient answers geolocation prompts. When runtime
 * permission is missing, it parks the WebView callback in pendingGeoCallback and pendingGeoOrigin
 * until a dialog or onRequestPermissionsResult answers it. onCreate configures the WebView and
 * picks the start page from a deep-link extra, the saved state or a string resource, while
 * onResume and onPause pause and resume the WebView and cookie syncing together.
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
import android.support.v4.content.ContextCompat;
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
import java.lang.reflect.Method;

public class Website151556 extends MivorioActivity {

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null before then. Expanding its action view serves as the
     * loading indicator, which is why every use checks for null.
     */
    MenuItem refreshItem;
    /**
     * The value -1 means not yet assigned; onCreate looks the id up only while it still holds -1.
     */
    int navigationState = -1;
    private int unusedIndex = -1;
    /**
     * When true, sms and smsto links skip their own branch, and every non-web URL goes out through
     * IntentFactory.toExternalUri instead of loading in the WebView.
     */
    private boolean externalAppsOnly = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * still show the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient asks for
     * permission or denies every origin at once.
     */
    private boolean geolocationEnabled = true;
    /**
     * Applied together to built-in zoom, zoom support, overview mode and wide viewport in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds one outstanding geolocation answer at a time. A second prompt that arrives before the
     * first is answered replaces it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult checks before it
     * answers the pending callback.
     */
    private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static ParentChecker parentChecker = new ParentChecker();

    // Returns whether the path of the given URL contains no ".." segment.
    private static boolean hasNoParentSegments(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        // The pattern splits on both forward and backward slashes, and trimming also catches a
        // segment written as " .. ".
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by reflection; failures are ignored.
    private void callWebViewMethod(String name) {
        if (webView != null) {
            Method method;
            try {
                // getMethod finds only public methods, including inherited ones. Because the
                // lookup happens at run time, a method missing on the running platform just makes
                // the call do nothing.
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) { }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The other quota figures are ignored; the new quota is always twice the page's
            // estimate, so an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website151556.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website151556.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already held, so the origin is allowed at
                    // once; the false retain flag means the WebView will ask again next time.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any asynchronous step so the dialog buttons or the permission
                    // result can answer the right origin later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // A rationale is due when the user has denied the permission before, so an
                    // explanatory dialog comes first; otherwise the system request is shown
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website151556.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website151556.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String text = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website151556.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin without ever showing the system
                                        // permission request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with back,
                                // also counts as a denial.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website151556.this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website151556.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Updated by nearly every handled navigation, including links handed to other apps, so
         * that an about:blank navigation can send the user back to it.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes the cookies gathered during this load to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Records the target in lastUrl before trying, so it is kept even if launching fails. Any
         * exception, not only a missing activity, produces the toast and false; an errorMessage of
         * 0 suppresses the toast. Callers ignore the return value.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the Intent through IntentUtils.createIntent with the scheme as prefix. Any
         * failure always shows the generic no-app toast.
         */
        private boolean openIntentUri(Uri uri, String prefix) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, prefix);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The result becomes shouldOverrideUrlLoading's result: true means the WebView must not
         * load the URL itself. The branch order matters: app links first, then the fixed schemes,
         * then the externalAppsOnly catch-all, then two special URLs, and finally ordinary
         * loading. For example, a plain http link with externalAppsOnly false reaches the last
         * else and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Used below only as a 1/0 flag for whether lastUrl's scheme is one that this method
            // hands to another app.
            int length;
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            String message;
            // App links are consumed even when opening them fails; the user gets a toast naming
            // the link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Website151556.this, uri)) {
                    message = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String action = "android.intent.action.DIAL";
                // The number is normalised by UriUtils.toDialUri and sent with ACTION_DIAL, which
                // opens the dialer with the number filled in instead of placing the call.
                Uri dialUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchIntent(action, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!externalAppsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                openIntentUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                String action = Intent.ACTION_VIEW;
                Uri mailtoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(action, mailtoUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                String action = Intent.ACTION_VIEW;
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(action, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                String action = Intent.ACTION_VIEW;
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(action, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                String action = Intent.ACTION_VIEW;
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(action, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalAppsOnly) {
                String launchUrl = null;
                Uri launchUri = null;

                // If building the launch URI fails, skip straight to the error toast.
                resolve:
                {
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = urlString;
                            return false;
                        }
                        launchUri = IntentFactory.toExternalUri(uri);
                        launchUrl = launchUri.toString();
                    } catch (Exception e) {
                        break resolve;
                    }

                    try {
                        try {
                            // A missing activity is caught here, so the toast appears and the
                            // method still returns true. Any other exception goes to the outer
                            // catch and falls through to the messages below.
                            IntentUtils.openUrl(view.getContext(), launchUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = launchUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }

                // Reached when building or opening the external URI threw an exception. If
                // launchUri was built, its display name is shown and launchUrl is recorded;
                // otherwise the original URI is named.
                if (UriUtils.isWebUri(uri)) {
                    message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri)));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } else if (launchUri != null) {
                    message = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(launchUri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = launchUrl;
                    return true;
                } else {
                    message = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastLinkUri = Uri.parse(lastUrl);
                if (lastLinkUri != null) {
                    String linkScheme = lastLinkUri.getScheme();
                    length = ("mivorio".equals(linkScheme)
                            || "tel".equals(linkScheme)
                            || "mailto".equals(linkScheme)
                            || "geo".equals(linkScheme)
                            || "market".equals(linkScheme)
                            || "vnd.youtube".equals(linkScheme)
                            || "sms".equals(linkScheme)
                            || "smsto".equals(linkScheme)) ? 1 : 0;
                    if (length != 0) {
                        handleUrl(view, lastLinkUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            } else {
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Only called on API 24 and above; the string overload covers older platforms, and both
         * end in handleUrl.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is consumed and recorded without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, which serves every resource from the network as usual.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Load errors are not acted on; the WebView's default handling applies.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Expanding the refresh item's action view shows loading; it does nothing until the menu
     * exists.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the activity title for analytics from the same string resource used as the
        // toolbar title.
        return getString(R.string.Website151556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a load started before the menu was built, onPageStarted found no refresh item, so the
        // indicator is shown here instead.
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (navigationState == -1) {
            navigationState = ActivityHelper.getActivityId(this);
        }
        setToolbarTitle(R.string.Website151556_activity_title);
        // Must run before any CookieSyncManager.getInstance call made by onResume, onPause or
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored in the app's private data folder, whose path is built from
        // the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party-cookie settings exist only from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom can follow zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // First tries any app that can view the URL with its MIME type; if none can, it falls back
        // to IntentUtils.openUrl with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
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
        String deepLinkURL = "";
        Intent deepLinkIntent = getIntent();
        if (deepLinkIntent != null) {
            deepLinkURL = deepLinkIntent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }
        String htmlPath = null;
        if (deepLinkURL != null && !deepLinkURL.equals("")) {
            htmlPath = "file:///android_asset/Website151556" + deepLinkURL;
        }
        // A deep-link path containing ".." is rejected. In that case the activity restores saved
        // state or, on first launch, loads the default URL from resources.
        if (htmlPath != null && hasNoParentSegments(htmlPath)) {
            webView.loadUrl(htmlPath);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website151556_webview_content));
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing together, and onPause stops both in the same way.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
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
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key moves back through the WebView history first; only when there is no page
        // left does the activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's history in outState; onCreate restores it only when no valid deep
        // link is given.
        webView.saveState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // The reload fires onPageStarted, which shows the loading indicator again.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a request made with code 1 while a callback is pending. Every permission
        // must be granted: results of [GRANTED, DENIED] give false, and an empty array from an
        // interrupted request also counts as a denial.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = true;
            if (grantResults.length > 0) {
                int length = grantResults.length;
                for (int i = 0; i < length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            // Cleared after answering so a later result with the same code cannot answer the
            // callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        // Results for other request codes, or with nothing pending, go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
