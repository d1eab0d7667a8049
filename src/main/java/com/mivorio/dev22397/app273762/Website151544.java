/*
 * Shows one web page in a WebView, loading a bundled asset page named by an intent extra, else the
 * saved history, else a URL from a string resource. UrlLoadingClient intercepts each navigation:
 * app links and tel, sms, mailto, geo, market and vnd.youtube links become intents for other apps,
 * and other URLs load in the WebView unless openExternally sends non-web ones outside.
 * ChromeClient answers geolocation prompts, storing the WebView callback and origin until a
 * rationale dialog or onRequestPermissionsResult settles them. The activity lifecycle pauses and
 * resumes the WebView and cookie syncing, and a refresh menu item stays expanded while a page
 * loads.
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

public class Website151544 extends MivorioActivity {

    // #############################################################################################
    // member variables
    int appId = -1;
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so page callbacks check it before use; the loading flag
     * lets the menu expand it if it is created mid-load.
     */
    MenuItem refreshItem;
    private int pendingFlag = -1;
    /**
     * When true, links without a matching scheme branch, and sms links, go through the
     * external-open branch of handleUrl instead of loading in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; read by onCreateOptionsMenu to expand
     * the refresh item late.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether ChromeClient prompts at
     * all; when false every site is denied location.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the built-in zoom, pinch support, overview mode and wide viewport settings
     * applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the pending WebView geolocation answer between the prompt and the permission result or
     * dialog choice; cleared once answered in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Requested together with request code 1, which onRequestPermissionsResult matches; location
     * is allowed only if both are granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // #############################################################################################

    // #############################################################################################
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    // #############################################################################################

    // #############################################################################################
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    // #############################################################################################

    // #############################################################################################
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    // #############################################################################################

    // #############################################################################################
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // #############################################################################################

    // #############################################################################################
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website151544_activity_title);
    }
    // #############################################################################################

    // #############################################################################################
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    // #############################################################################################

    // #############################################################################################
    private final class ChromeClient extends WebChromeClient {

        /**
         * Grants twice the size the page estimates, e.g. an estimate of 5 MB yields a 10 MB quota,
         * whatever the current quota is.
         */
        @Override
        public void onExceededDatabaseQuota(
            String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Each path below answers the callback at once or stores it for a later answer; the
            // third invoke argument false means the choice is not remembered, so the WebView asks
            // again next time.
            if ( geolocationEnabled ) {
                // Both permissions already held, so the origin is allowed without any dialog.
                if ( ContextCompat.checkSelfPermission(Website151544.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website151544.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored for the dialog listeners and onRequestPermissionsResult, which answer
                // after this method returns.
                geoCallback = callback;
                geoOrigin = origin;

                // When the system says a rationale should be shown for either permission, a dialog
                // explains first; OK then requests the permissions and Cancel denies the origin.
                if ( ActivityCompat.shouldShowRequestPermissionRationale(Website151544.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website151544.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch ( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website151544.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // The cancel listener covers dismissing the dialog with back or an outside
                    // tap, so the stored callback still gets a denial.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website151544.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    });
                    builder.create().show();
                    return;
                }

                // No rationale needed, so permissions are requested directly and the answer
                // arrives in onRequestPermissionsResult with request code 1.
                ActivityCompat.requestPermissions(Website151544.this, locationPermissions, 1);
                return;
            }

            // Location Permission not enabled
            callback.invoke(origin, false, false);
        }
    }
    // #############################################################################################

    // #############################################################################################
    private final class UrlLoadingClient extends WebViewClient {
        /**
         * Last URL navigated to or dispatched as an intent; the about:blank branch of handleUrl
         * replays it. Starts empty.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Null or empty URLs are consumed without loading anything; true tells the WebView not
            // to navigate.
            if ( url == null || url.equals("") ) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // API 24 and later deliver the request with a parsed Uri; both overloads end in
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the navigation was handled here (intent, toast or replay) and false to
         * let the WebView load it. Checks run in order: app links, the fixed schemes,
         * openExternally, the asset root, about:blank, then everything else.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();

            final String urlString = url.toString();
            // App links are consumed even when opening fails; a toast names the link by its
            // display name.
            if ( UriUtils.isAppLink(url) ) {
                if ( !IntentUtils.openAppLink(Website151544.this, url) ) {
                    final String message = UriUtils.getDisplayName(url);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, message), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            } else if ( "tel".equals(scheme) ) {
                // The tel URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer with the number rather than placing a call.
                startIntentActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;
            } else if ( !openExternally && ("sms".equals(scheme) || "smsto".equals(scheme) ) ) {
                openIntentUri(IntentFactory.prepareUri(url, 5432), scheme);
                return true;
            } else if ( "mailto".equals(scheme) ) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ( "geo".equals(scheme) ) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ( "market".equals(scheme) ) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ( "vnd.youtube".equals(scheme) ) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if ( openExternally ) {
                Uri intentUri = null;
                String intentUriStr = null;
                try {
                    if ( UriUtils.isWebUri(url) ) {
                        lastUrl = urlString;
                        return false;
                    }

                    // Load it in an external browser
                    intentUri = IntentFactory.toExternalUri(url);

                    intentUriStr = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), intentUriStr);
                    } catch ( ActivityNotFoundException e ) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUriStr;
                    return true;
                }
                catch ( Exception e3 ) {
                    if ( UriUtils.isWebUri(url) ) {
                        String message3 = UriUtils.formatForDisplay(UriUtils.getDisplayName(url));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, message3), Toast.LENGTH_SHORT).show();
                    } else if ( intentUri != null ) {
                        String message = UriUtils.getDisplayName(intentUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, message), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUriStr;
                        return true;
                    } else {
                        String message2 = UriUtils.getDisplayName(url);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, message2), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
            } else if ( "file:///android_asset/webkit/".equals(urlString) ) {
                return false;
            } else if ( "about:blank".equalsIgnoreCase(urlString) ) {
                Uri lastUri = Uri.parse(lastUrl);

                boolean handled = false;
                if ( lastUri != null ) {
                    final String scheme2 = lastUri.getScheme();
                    handled = "mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2);
                }

                if ( handled ) {
                    handleUrl(view, lastUri);
                    return true;
                }

                view.loadUrl(lastUrl);
                return true;
            } else {
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the URI before starting so about:blank can replay it even if no app handles it.
         * A messageResId of 0 suppresses the toast; handleUrl returns true regardless of the
         * result.
         */
        private boolean startIntentActivity(final String action, final Uri data, final int messageResId) {
            lastUrl = data.toString();
            try {
                final Intent i = new Intent(action, data);
                startActivity(i);
                return true;
            } catch ( Exception e ) {
                if ( messageResId != 0 ) {
                    Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * IntentUtils builds the intent from the URI and its scheme; any failure shows the generic
         * no-app toast.
         */
        private boolean openIntentUri(final Uri intent, final String scheme) {
            lastUrl = intent.toString();
            try {
                Intent i = IntentUtils.createIntent(intent, scheme);
                startActivity(i);
            } catch ( Exception e ) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Loading is set before the refresh item is expanded so onCreateOptionsMenu can catch
            // up if the menu is not built yet.
            loading = true;
            refreshRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies from this page to storage; relies on CookieSyncManager.createInstance
            // having run in onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Uses the default result, which lets the WebView fetch the resource itself.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);

            return response;
        }
    }

    // #############################################################################################
    @Override
    protected void setContentView() {
        // The layout must contain the webView1 view that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    // #############################################################################################
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up only once, while appId still holds its initial -1.
        if ( appId == -1 ) {
            appId = ActivityHelper.getActivityId(this);
        }

        setToolbarTitle(R.string.Website151544_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if ( geolocationEnabled ) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Replaces the default client so every navigation passes through handleUrl.
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // API 21 and later also get a mixed content mode and third-party cookies accepted for this
        // WebView.
        if ( Build.VERSION.SDK_INT >= 21 ) {
            webView.getSettings().setMixedContentMode(2);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays active when zoomEnabled, but the on-screen buttons are hidden,
        // leaving pinch zoom.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);


        // Downloads are offered to an app registered for the URL and MIME type; if none exists the
        // URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                downloadIntent.setDataAndType(uri, mimetype);
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = this.getIntent();
        if ( intent != null ) {
            url = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is missing, hence the null check before the
        // empty check.
        if ( url != null && !url.equals("") ) {
            String baseUrl = "file:///android_asset/" + "Website151544";
            url = baseUrl + url;
            webView.loadUrl(url);
            return;
        }

        if ( savedInstanceState != null ) {  // saved state has priority over the default page
            webView.restoreState(savedInstanceState);
            return;
        }

        // Default start page URL comes from a string resource.
        url = this.getString(R.string.Website151544_webview_content);
        webView.loadUrl(url);
    }

    // #############################################################################################
    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Stores the WebView back/forward list for restoreState in onCreate.
        webView.saveState(outState);
    }

    // #############################################################################################
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through callWebViewMethod and stops cookie syncing; onResume reverses
        // both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    // #############################################################################################
    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    // #############################################################################################
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // #############################################################################################
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the activity when there is no page
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // #############################################################################################
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return helper.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    // #############################################################################################
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    // #############################################################################################
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Captured for the loading indicator; if a page is already loading, it is expanded now.
        refreshItem = menu.findItem(R.id.refresh);
        if ( loading ) {
            refreshRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    // #############################################################################################
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // #############################################################################################
    protected final void refreshRefreshItem() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // #############################################################################################
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if ( webView != null ) {
                // Reloads the current page; the item counts as handled even without a WebView.
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // #############################################################################################
    @Override
    protected void onStart() {
        super.onStart();
    }
    // #############################################################################################
    @Override
    protected void onStop() {
        super.onStop();
    }
    // #############################################################################################
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }
    // #############################################################################################
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the geolocation request code with a pending callback; other results go to
        // the superclass.
        if ( requestCode == 1 && geoCallback != null && geoOrigin != null ) {
            // location is granted only when every requested permission was granted
            boolean allGranted = false;
            // allGranted ends true only if the array is non-empty and every entry is granted, e.g.
            // [GRANTED, DENIED] gives false, and an empty array from an interrupted request also
            // gives false.
            if ( grantResults.length > 0 ) {
                for ( int gResult : grantResults ) {
                    if ( gResult != PackageManager.PERMISSION_GRANTED ) {
                        allGranted = false;
                        break;
                    }
                    allGranted = true;
                }
            }
            // The origin gets its one answer, and the stored pair is cleared so a later result
            // cannot reuse it.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    // #############################################################################################
}
