/*
 * Hosts one WebView that shows either a bundled asset page named in the launching Intent, a
 * restored back/forward state, or a configured content URL. The inner WebViewClient drives a
 * refresh menu item from page start and finish events and routes each navigation through
 * handleUrl, which hands phone, message, mail, map, store, video and app links to other activities
 * and records the last URL so an about:blank navigation can replay or reload it. The inner
 * WebChromeClient grows storage quotas and answers geolocation prompts, asking for runtime
 * location permission when needed; the origin and callback it parks in two fields are completed in
 * onRequestPermissionsResult under request code 1. Lifecycle methods pause and resume the WebView
 * and cookie syncing.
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

public class Website151554 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance; it is read only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means no id has been assigned yet; onCreate fills it from ActivityHelper only while it is
     * still -1.
     */
    int analyticsId = -1;
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs, and page events can arrive before that, so every use
     * checks for null.
     */
    MenuItem refreshItem;
    private int pendingCode = -1;
    /**
     * When false, sms links go through openIntentUri and other links load in the WebView; when
     * true, web URIs still load in the WebView but any other scheme is converted and opened
     * outside it.
     */
    private boolean openExternally = false;

    /**
     * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it so a
     * menu created mid-load still starts the refresh animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView's geolocation setting and the prompt handling in PageChromeClient;
     * when false every origin is denied.
     */
    private boolean geolocationEnabled = true;
    /**
     * Applied to five zoom and viewport settings in onCreate, so one flag turns pinch zoom and
     * wide-viewport overview on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult looks for.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Hold a geolocation prompt while runtime permission is being asked; both are set together and
     * cleared together once the permission result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Expands the refresh item's action view as the loading indicator; a no-op until the options
     * menu exists.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151554_activity_title);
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

        // Looked up once per instance, so a value already set is kept.
        if (analyticsId == -1) {
            analyticsId = ActivityHelper.getActivityId(this);
        }
        setToolbarTitle(R.string.Website151554_activity_title);

        // This is needed for cookies to work in the WebView
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Clients and settings are applied before any loadUrl below, so the first page already
        // uses them.
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Database files go under the app's private data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control only exist from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no app
        // takes that pair, IntentUtils.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may return null, so both null and empty are checked below.
        String page = "";
        // Retrieve the Intent that started this Activity
        Intent intent = getIntent();
        if (intent != null) {
            // If this Activity was started with a Navigation Page (i.e. offline HTML file), the
            // Intent will have an extra variable containing the path to that HTML file.
            page = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            // If the variable was set, create the path to that page and open it in the webview.
            String url = "file:///android_asset/" + "Website151554" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // If the Activity was recreated and had saved its state from onSaveInstanceState(),
            // reloading that state, this can save the user from having to navigate to their
            // location again.
            webView.restoreState(savedInstanceState);
        } else {
            // If no variables were set and we've just created a new Activity, open the provided
            // content URL in the webview.
            webView.loadUrl(getString(R.string.Website151554_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured here because page events may start before the menu exists; if a page is already
        // loading the animation starts at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            animateRefresh();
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
        // If we have history and the back button is pressed, instead of allowing activity navigation back, go backwards in the WebView history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Returning true consumes the back key so the activity stays open while WebView
            // history remains.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item is consumed even when there is no WebView to reload.
        if (item.getItemId() == R.id.refresh) {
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
        // WebView's onPause is called by name through reflection, and cookie syncing stops while
        // the activity is hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked prompt is handled here. Every result must be granted;
        // an empty grantResults, as from an interrupted request, counts as denial. Passing false
        // as the last argument means the decision is not retained for later prompts.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            // Cleared so a later result with code 1 and nothing parked falls through to super.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Mirrors onPause: resumes the WebView by reflection and restarts cookie syncing.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back/forward list into outState, which onCreate restores when no
        // asset page is named.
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
     * Looks up a public no-argument WebView method by name and calls it; a missing method or a
     * failure inside it is ignored, so callers need no version checks.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method, so do nothing
            } catch (IllegalAccessException e) {
                // Illegal Access, so do nothing
            } catch (InvocationTargetException e) {
                // Invocation Target Exception, so do nothing
            }
        }
    }


    // This is a WebViewClient that is activated when content is loaded into the WebView. Use this
    // if your wish to customise any behaviors around loading pages in the WebView.
    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or handed off; the about:blank branch of handleUrl replays
         * or reloads it. Starts empty.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading indicator and flushes cookies once each page finishes.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            animateRefresh();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms pass a request object; its Uri goes through the same handleUrl as
            // the String overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            final Uri pageUri = Uri.parse(url);
            return handleUrl(view, pageUri);
        }

        /**
         * lastUrl is recorded before the try, so it holds the URI even when no app can open it;
         * any exception gives a toast and a false result.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentUtils.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Fail
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. App
         * links are checked first, then the fixed scheme list, then the openExternally branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();

            // An app link is consumed even when it fails to open; the toast names it through
            // UriUtils.getDisplayName.
            if (UriUtils.isAppLink(uri)) {
                // The URL is an Mivorio internal link. Handle it specially
                if (!IntentUtils.openAppLink(Website151554.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links are turned into dial URIs and sent with ACTION_DIAL, which opens the
                // dialer without placing the call.
                Uri tel = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, tel, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri email = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, email, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // handle vnd.youtube:<videoid>
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Handle other URIs
            if (openExternally) {
                // Stays null until conversion succeeds, so the catch block can tell which stage
                // failed.
                Uri webUri = null;
                try {
                    // Web URIs still load inside the WebView even in external mode.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    webUri = IntentFactory.toExternalUri(uri);
                    url = webUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e2) {
                    // The toast names the original URI for web URIs, the converted one if
                    // conversion succeeded, and otherwise the original again; each path consumes
                    // the URL.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (webUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(webUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            } else {
                // This exact asset path loads in the WebView without being recorded in lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    // Let the WebView load this URL itself.
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // about:blank is never recorded, so lastUrl still holds the previous target.
                    // Example: after a map link, lastUrl is a geo URI, its scheme matches below,
                    // and handleUrl runs again to reopen the map app instead of showing a blank
                    // page.
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastUriScheme;
                    if (lastUri != null) {
                        lastUriScheme = lastUri.getScheme();
                    } else {
                        lastUriScheme = null;
                    }
                    // This list must match the schemes handled above, with mivorio standing for
                    // internal links. A scheme added there but not here is reloaded in the WebView
                    // rather than handled again.
                    boolean bLastUrlSchemeIsLast = "mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                    if (bLastUrlSchemeIsLast) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                    // This URL scheme isn't explicitly handled, so just reload the previous loaded URL.
                    view.loadUrl(lastUrl);
                } else {
                    // No special handling required. Just load as normal.
                    lastUrl = url;
                    return false;
                }
            }
            // Reached only after the about:blank reload above.
            return true;
        }

        /**
         * Records the URI, then starts the action; a message id of 0 suppresses the failure toast.
         * Callers in handleUrl ignore the returned flag.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int messageResourceId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Fail
                if (messageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }


    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Example: an estimated size of 1,048,576 bytes gives a quota of 2,097,152.
            quotaUpdater.updateQuota(estimatedSize * 2); // just double the size of the database each time we're asked
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both location permissions already granted, the origin is allowed at once
                // and the choice is not retained.
                if (ContextCompat.checkSelfPermission(Website151554.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website151554.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Parked so the dialog buttons and onRequestPermissionsResult can answer this
                    // prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Positive asks the system for both permissions under code 1, whose
                            // answer arrives in onRequestPermissionsResult; negative denies the
                            // parked origin.
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website151554.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // When no rationale is needed for either permission the system request goes
                    // out directly; otherwise a dialog explains it first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website151554.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website151554.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website151554.this, locationPermissions, 1);
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(Website151554.this)
                                .setMessage(getString(R.string.location_permission_request))
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog with back or an outside tap denies
                                        // the origin, as the negative button does.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation disabled every origin is denied without asking.
                callback.invoke(origin, false, false);
            }
        }
    }
}
