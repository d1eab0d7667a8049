/*
 * Hosts a single WebView screen and decides, for each link tapped inside it, whether the WebView
 * loads the link or an Intent hands it to another app. onCreate configures the WebView and picks
 * the first page: a bundled asset named by an intent extra, then saved state, then a configured
 * start URL. PageClient routes special schemes (tel, sms, mailto, geo, market, vnd.youtube, app
 * links) to other apps, and records each handled URL in lastUrl so an about:blank navigation can
 * repeat it. ChromeClient answers geolocation prompts, keeping the pending callback and origin in
 * activity fields until onRequestPermissionsResult delivers the answer. The pageLoading flag and
 * refreshItem tie page-load events to the toolbar refresh animation.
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

/**
 * Toolbar screen that is not a detail activity; its layout comes from setContentView(), and
 * webView is looked up from that layout in onCreate.
 */
public class Website231591 extends MivorioActivity {

    // Unique identifier for location permission request
    private static final int REQUEST_CODE_LOCATION = 1;
    // Fine and coarse location permissions
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * -1 means not set yet; onCreate fills it from ActivityHelper.getActivityId only while it
     * still holds -1.
     */
    int themeStyle = -1;

    // Refresh Animation
    MenuItem refreshItem;
    private int lastState = -1;
    /**
     * While this is false, sms and smsto links go through launchUri and the external-open branch
     * of handleUrl is skipped.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    /**
     * When true, onCreate enables WebView geolocation and prompts go through the runtime
     * permission flow; when false, every prompt is denied at once.
     */
    private boolean geolocationEnabled = true;
    /**
     * Drives four settings in onCreate together: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    // Geolocation permission request state
    private GeolocationPermissions.Callback geolocationCallback = null;
    /**
     * Set together with geolocationCallback while a permission request is pending; both are
     * cleared after onRequestPermissionsResult answers the callback.
     */
    private String geolocationOrigin = null;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included. An exception
                // thrown inside the invoked method arrives wrapped in InvocationTargetException
                // and is swallowed like the lookup failures, so the call becomes a no-op.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * refreshItem stays null until onCreateOptionsMenu runs, so a page start before the menu
     * exists does nothing here. onCreateOptionsMenu repeats this call when pageLoading is set, so
     * the animation catches up.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website231591_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private final class PageClient extends WebViewClient {

        /**
         * Starts empty. The intent helpers and most branches of handleUrl overwrite it. The
         * about:blank branch reads it back to repeat the last action or reload the last page.
         */
        String lastUrl = "";

        private PageClient() {
        }

        /**
         * Records the URI first, then starts an Intent built from the URI and its scheme. Any
         * failure shows a toast and returns false. The sms branch of handleUrl returns true
         * whatever this returns, so the WebView never loads an sms link itself.
         */
        private boolean launchUri(Uri uri, String action) {
            lastUrl = uri.toString();
            try {
                Intent smsIntent = IntentUtils.createIntent(uri, action);
                startActivity(smsIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT)
                        .show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the app takes the URL and false when the WebView should load it. The
         * checks run in a fixed order: app links, then scheme-specific intents, then the
         * external-open branch, then the asset and about:blank special cases, then ordinary
         * loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String action = uri.getScheme();
            String urlString = uri.toString();

            // Checked before any scheme test, so an app link wins even if its scheme would match a
            // later branch. It counts as handled even when opening fails.
            boolean handledAction = UriUtils.isAppLink(uri);
            if (handledAction) {
                boolean success = IntentUtils.openAppLink(Website231591.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(action)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);

                return true;
            }

            // Only while openExternally is false; otherwise sms links fall through to the
            // external-open branch below.
            if (!openExternally && ("sms".equals(action) || "smsto".equals(action))) {
                launchUri(IntentFactory.prepareUri(uri, 5432), action);
                return true;
            }

            if ("mailto".equals(action)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);

                return true;
            }

            if ("geo".equals(action)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);

                return true;
            }

            if ("market".equals(action)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);

                return true;
            }

            if ("vnd.youtube".equals(action)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);

                return true;
            }

            // In this mode, URIs that UriUtils.isWebUri accepts still load in the WebView. Other
            // URIs are converted and opened through IntentUtils.openUrl. A missing handler only
            // shows a toast and still counts as handled. Any other exception skips to the fallback
            // toasts below.
            if (openExternally) {
                Uri uriToOpen = null;
                String urlToLoad = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    uriToOpen = IntentFactory.toExternalUri(uri);
                    urlToLoad = uriToOpen.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), urlToLoad);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastUrl = urlToLoad;
                    return true;
                } catch (Exception e) {
                }

                // Opening the link externally failed, so tell the user

                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // If the conversion succeeded before the failure, the toast names the
                    // converted URI and lastUrl records it; otherwise the toast names the
                    // original.
                    if (uriToOpen != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayName(uriToOpen)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = urlToLoad;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayName(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = urlString;
                return true;
            }

            // This exact asset directory URL is passed to the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // Instead of showing the blank page, this repeats whatever lastUrl points to. If its
            // scheme is in the list below, handleUrl runs again on it; otherwise the WebView
            // reloads it. Example: after an ordinary https page was loaded, lastUrl holds that
            // page, its scheme is not in the list, and loadUrl shows it again.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // Repeat the last handled action, or reload the last url
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastAction = lastUri.getScheme();
                    // The list matches the schemes the branches above send to other apps, plus
                    // "mivorio".
                    boolean shouldBackToLastAction = "mivorio".equals(lastAction)
                            || "tel".equals(lastAction)
                            || "mailto".equals(lastAction)
                            || "geo".equals(lastAction)
                            || "market".equals(lastAction)
                            || "vnd.youtube".equals(lastAction)
                            || "sms".equals(lastAction)
                            || "smsto".equals(lastAction);

                    if (shouldBackToLastAction) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                }
                // Returns true after calling loadUrl itself, so the WebView does not go on to load
                // about:blank.
                view.loadUrl(lastUrl);
                return true;
            }

            // Ordinary URLs are recorded and left to the WebView, which loads them in place.
            lastUrl = urlString;
            return false;
        }

        /**
         * Since API 24 the WebView calls this overload with a request object; older versions call
         * the String overload below. Both lead into handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true, and lastUrl records it as it is.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Records the URI before starting the Intent, so an about:blank replay works even if this
         * launch fails. A messageId of 0 suppresses the toast on failure.
         */
        private boolean launchIntentAction(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, stops the refresh animation and makes CookieSyncManager
            // write cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default response unchanged, so every resource loads normally.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag here lets a menu created in the middle of a load start the
            // animation too.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failUrl) {
        }
    }

    private final class ChromeClient extends WebChromeClient {

        private ChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize, long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB gives a quota of
            // 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The last argument, retain, is false, so the WebView asks again the next time
                // this origin requests location.
                callback.invoke(origin, false, false);
                return;
            }

            int highPermission = ContextCompat.checkSelfPermission(Website231591.this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            int lowPermission = ContextCompat.checkSelfPermission(Website231591.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            // Both fine and coarse location must already be granted to answer at once; if either
            // is missing, the runtime request flow runs.
            if (highPermission == PackageManager.PERMISSION_GRANTED && lowPermission == PackageManager.PERMISSION_GRANTED) {
                // Permission granted. Invoke the callback immediately so we're able to use gps
                callback.invoke(origin, true, false);
                return;
            }

            // We need permission - ask the user for it

            Website231591.this.geolocationCallback = callback;
            // Stored because the user's answer arrives later, in onRequestPermissionsResult. A
            // second prompt before that answer replaces the stored pair.
            Website231591.this.geolocationOrigin = origin;

            // When the system does not ask for a rationale for either permission, the request goes
            // straight out; otherwise the explanation dialog comes first.
            if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website231591.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Website231591.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Website231591.this, locationPermissions, REQUEST_CODE_LOCATION);
                return;
            }

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            String message = getString(R.string.location_permission_request);
            // OK sends the permission request again, and the result comes back through
            // onRequestPermissionsResult. Cancel, and dismissing the dialog through onCancel, both
            // deny the stored origin.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Click OK to retry
                            ActivityCompat.requestPermissions(Website231591.this, locationPermissions, REQUEST_CODE_LOCATION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Click cancel
                            geolocationCallback.invoke(geolocationOrigin, false, false);
                            break;
                    }
                }
            };
            new android.support.v7.app.AlertDialog.Builder(Website231591.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geolocationCallback.invoke(geolocationOrigin, false, false);
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Reached for the back key only when the WebView has no history, because onKeyDown takes
        // the key first while canGoBack is true.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeStyle == -1) {
            themeStyle = ActivityHelper.getActivityId(this);
        }

        setToolbarTitle(R.string.Website231591_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first page already goes
        // through PageClient and ChromeClient.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets HTTPS pages load some HTTP content. Third-party cookies are
            // enabled for this WebView on Lollipop and later.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Once setBuiltInZoomControls is set, display controls are being shown, unless this display control is set to false
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        // Together, overview mode and wide viewport lay the page out at its own viewport width and
        // zoom out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers each download to an app that can view the URL with its MIME type; if no app
        // matches, IntentUtils.openUrl opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";

        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String fileUri = "file:///android_asset/Website231591" + page;

            webView.loadUrl(fileUri);
        } else {
            // Saved state is restored only when no extra is given, so an extra wins even when the
            // activity is recreated.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Website231591_webview_content);
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a load started before the menu existed, onPageStarted found no item, so the animation
        // starts here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);    // If you return false menu won't display anything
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
        // Consuming the back key while history exists keeps the activity open and steps the
        // WebView back one page.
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
                // The reload triggers onPageStarted, which starts the refresh animation.
                webView.reload();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through the reflective helper and stops periodic cookie syncing until
        // onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our original location request.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                // Acts only when a geolocation prompt is pending; otherwise control falls through
                // to super. Permission counts as granted only if grantResults is non-empty and
                // every entry is granted. For example, fine granted and coarse denied gives false.
                // An empty result, as when the request is interrupted, also counts as denied.
                if (this.geolocationCallback != null && this.geolocationOrigin != null) {
                    boolean permissionGranted = false;

                    if (grantResults.length > 0) {
                        permissionGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                    }

                    this.geolocationCallback.invoke(this.geolocationOrigin, permissionGranted, false);
                    // Clearing the pair makes any later result for this request code go to super
                    // instead of answering a stale callback.
                    this.geolocationCallback = null;
                    this.geolocationOrigin = null;
                    return;
                }
            }
            break;

            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView and restarts the cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the state of the WebView
        webView.saveState(savedInstanceState);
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
        // This layout supplies the R.id.webView1 view that onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
