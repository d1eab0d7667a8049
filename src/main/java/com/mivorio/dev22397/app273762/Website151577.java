/*
 * Shows a web page in a WebView screen, loading either a bundled asset page named by the launching
 * intent or a configured start URL. Every link the page follows passes through
 * LinkWebViewClient.handleUrl, which by scheme either starts another app through an intent or lets
 * the WebView load it. It records each handled link in lastUrl so that a later about:blank can be
 * replayed. ChromeClient answers page geolocation prompts, parking the WebView callback and origin
 * in pendingGeoCallback and pendingOrigin while a runtime permission request with code 1 is
 * outstanding, until onRequestPermissionsResult answers it. Page start and finish events toggle
 * the loading flag and the refresh item's action view, and the lifecycle methods pause and resume
 * the WebView and cookie syncing.
 */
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

public class Website151577 extends MivorioActivity {
    /**
     * Fine and coarse location are requested together, and onRequestPermissionsResult allows the
     * page only when every returned entry is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Private and only set by its initializer here. While false, onCreate leaves WebView
     * geolocation off and ChromeClient denies every prompt without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, all applied in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * When true, handleUrl skips its sms branch and sends non-web links to an external handler
     * instead of opening them in the WebView.
     */
    private boolean openExternally = false;
    MenuItem refreshItem;
    WebView webView;
    /**
     * True from onPageStarted to onPageFinished. onCreateOptionsMenu reads it because the menu can
     * be built after a page has already started loading.
     */
    private boolean loading = false;
    /**
     * -1 marks the level as not yet resolved, and onCreate fills it in once.
     */
    int parentLevel = -1;
    private int lastStatus = -1;
    /**
     * Set together with pendingOrigin when a permission request or rationale dialog is
     * outstanding. onRequestPermissionsResult answers the callback and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method or a failing call is swallowed, so the call simply does nothing, and nothing
     * happens before the WebView exists.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView == null) return;
        try {
            WebView.class.getMethod(methodName).invoke(this.webView, new Object[0]);
            return;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            return;
        }
    }

    /**
     * The expanded action view serves as the loading indicator, and onPageFinished collapses it.
     * Before the menu exists refreshItem is null and nothing happens, so onCreateOptionsMenu
     * repeats the call if loading is still true.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev22397.app273762.R.string.Website151577_activity_title);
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
        return this.getResources().getStringArray(com.mivorio.dev22397.app273762.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Website151577.parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        String url;
        super.onCreate(bundle);
        // Resolved only while still at the -1 marker, so a value already set is kept.
        if (this.parentLevel == -1) {
            this.parentLevel = ActivityHelper.getActivityId(this);
        }
        this.setToolbarTitle(com.mivorio.dev22397.app273762.R.string.Website151577_activity_title);
        // Creates the instance that the later getInstance() calls in onPause, onResume and
        // onPageFinished depend on, so it must run before any of them.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(com.mivorio.dev22397.app273762.R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        // Routes every navigation through LinkWebViewClient.shouldOverrideUrlLoading and then
        // handleUrl.
        this.webView.setWebViewClient((WebViewClient)new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name. For example, package a.b gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Third-party cookie acceptance is only set on API 21 and above, where the call exists.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies((WebView)this.webView, true);
        }
        // Plugin state is set only on API 8 and above.
        if (7 < Build.VERSION.SDK_INT) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The on-screen zoom buttons stay hidden even when zoomEnabled is true, leaving pinch zoom
        // only.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener(){

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download goes to an app for its URL and MIME type. If no app takes it, the URL
                // opens in the browser.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website151577.this.startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException activityNotFoundException) {
                    IntentUtils.openUrl(Website151577.this.webView.getContext(), url);
                    return;
                }
            }
        });
        // Starts empty, so when there is no intent the check below falls through to saved state or
        // the start URL.
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            url = "file:///android_asset/Website151577" + page;
        } else {
            // With no page extra and a saved bundle, restoreState brings back the history written
            // by onSaveInstanceState. The early return stops loadUrl from replacing the restored
            // page with the start URL.
            if (bundle != null) {
                this.webView.restoreState(bundle);
                return;
            }
            url = this.getString(com.mivorio.dev22397.app273762.R.string.Website151577_webview_content);
        }
        this.webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(com.mivorio.dev22397.app273762.R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse this item as the loading indicator.
        this.refreshItem = menu.findItem(com.mivorio.dev22397.app273762.R.id.refresh);
        // A page may have started before the menu was built, so the indicator is shown here to
        // catch up.
        if (this.loading) {
            this.updateRefreshItem();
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
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back steps through WebView history first and only leaves the activity when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true even when the WebView is null, so a refresh tap is always consumed here.
        if (menuItem.getItemId() == com.mivorio.dev22397.app273762.R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Goes through reflection, so it does nothing if WebView lacks the method.
        this.invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and onResume restarts it, so getInstance() relies on
        // the createInstance call made in onCreate.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches both requestPermissions calls in ChromeClient, and it is handled only
        // while a prompt is pending. Any other result goes to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingOrigin != null) {
            // An empty results array, as when the request is interrupted, leaves granted false, so
            // the origin is denied.
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                // Location is granted only if every entry is PERMISSION_GRANTED. Denying either
                // fine or coarse denies the page.
                for (int count = grantResults.length, i = 0; i < count; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
                    granted = false;
                    break;
                }
            }
            // The third argument false means WebView does not remember the answer, so the same
            // origin prompts again on its next request.
            this.pendingGeoCallback.invoke(this.pendingOrigin, granted, false);
            // Clearing both fields stops a later result with code 1 from answering a stale prompt.
            this.pendingGeoCallback = null;
            this.pendingOrigin = null;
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
    public void onSaveInstanceState(Bundle bundle) {
        // This bundle is what onCreate later passes to restoreState when no page extra is present.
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
        this.setContentView(com.mivorio.dev22397.app273762.R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5,000,000 bytes yields
            // a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the origin is denied at once and the decision is not retained.
            if (!Website151577.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both permissions must already be granted to allow the page without any request or
            // dialog.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151577.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website151577.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before asking, because the answer arrives later in onRequestPermissionsResult
            // or in the dialog listeners.
            Website151577.this.pendingGeoCallback = callback;
            Website151577.this.pendingOrigin = origin;
            // When the system wants no rationale for either permission, the request goes straight
            // out. Otherwise the message dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website151577.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website151577.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                ActivityCompat.requestPermissions(Website151577.this, Website151577.locationPermissions, 1);
                return;
            }
            String message = Website151577.this.getString(com.mivorio.dev22397.app273762.R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // BUTTON_POSITIVE goes on to the system request. BUTTON_NEGATIVE drops out of
                    // the switch to deny. Any other button returns without answering the prompt.
                    switch (which) {
                        default: {
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Website151577.this, Website151577.locationPermissions, 1);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: 
                    }
                    Website151577.this.pendingGeoCallback.invoke(Website151577.this.pendingOrigin, false, false);
                }
            };
            // Dismissing the dialog with back or an outside tap denies the page.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Website151577.this.pendingGeoCallback.invoke(Website151577.this.pendingOrigin, false, false);
                }
            };
            // The OK and Cancel buttons share one listener, which tells them apart by the which
            // argument.
            new android.support.v7.app.AlertDialog.Builder(Website151577.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
        }

    }

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * The last link handled or loaded. Each branch of handleUrl updates it, and the
         * about:blank branch replays it.
         */
        String lastUrl = "";

        /**
         * messageId is a string resource shown when no activity can take the intent, and 0 fails
         * silently.
         * Returns whether the activity started.
         */
        private final boolean startIntentAction(String action, Uri uri, int messageId) {
            // Recorded before the attempt, so it holds this link even when no activity can take
            // it.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website151577.this.startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                if (messageId != 0) {
                    Toast.makeText(Website151577.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Used only for sms and smsto. The intent comes from IntentUtils.createIntent with the
         * scheme, and any failure shows the no-app toast and returns false.
         */
        private final boolean openIntentUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Website151577.this.startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                Toast.makeText(Website151577.this.getApplicationContext(), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true keeps WebView from loading the URL itself, and false lets it load. The
         * checks run in order, so mivorio and tel links are handled the same in both modes. When
         * openExternally is set, sms and smsto skip their branch and reach the external branch
         * instead.
         */
        private final boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are checked first and are always consumed. A failure only shows a toast
            // naming the link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Website151577.this, uri)) {
                    Toast.makeText(Website151577.this.getApplicationContext(), Website151577.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The tel URI is converted before building the intent. The DIAL action opens the
                // dialer with the number and does not place the call.
                this.startIntentAction("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), com.mivorio.dev22397.app273762.R.string.dialer_not_available);
                return true;
            }
            // Unlike the branches below, this one builds its intent through openIntentUri from the
            // scheme rather than from a fixed action.
            if (!Website151577.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), com.mivorio.dev22397.app273762.R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_url);
                return true;
            }
            // In this mode, web URIs still load in the WebView, while any other scheme is
            // converted by IntentFactory.toExternalUri and opened outside the app.
            if (Website151577.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        // Returns false from inside the try, so the WebView loads the web page
                        // itself and the catch below never sees it.
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        // ActivityNotFoundException is caught here, so a missing app still records
                        // externalUrl and consumes the link instead of reaching the outer catch.
                        IntentUtils.openUrl(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(Website151577.this.getApplicationContext(), com.mivorio.dev22397.app273762.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception exception) {
                    // the failure toast below reports the link that could not be opened
                }
                // Reached only when the try block threw some other exception. The toast names the
                // converted URI if conversion had already produced one, and the original link
                // otherwise.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Website151577.this.getApplicationContext(), Website151577.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    if (externalUri != null) {
                        Toast.makeText(Website151577.this.getApplicationContext(), Website151577.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    Toast.makeText(Website151577.this.getApplicationContext(), Website151577.this.getString(com.mivorio.dev22397.app273762.R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // This asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // a blank page after a handled link: retry the previous link instead
                Uri previousUri = Uri.parse(this.lastUrl);
                // These are the schemes that earlier branches send to other apps. Replaying one
                // through handleUrl starts its intent again instead of loading it in the WebView.
                boolean specialScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        specialScheme = true;
                    }
                }
                // For example, a lastUrl of tel:123 followed by about:blank reopens the dialer,
                // while a web lastUrl is reloaded directly below.
                if (specialScheme) {
                    this.handleUrl(webView, previousUri);
                    return true;
                }
                webView.loadUrl(this.lastUrl);
                return true;
            }
            // Ordinary links are recorded and then loaded by the WebView itself.
            this.lastUrl = url;
            return false;
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the flag, then hides the indicator if the menu exists.
            Website151577.this.loading = false;
            if (Website151577.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website151577.this.refreshItem);
            }
            // Writes the cookies gathered during the load to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // The flag is set before the call, so a menu built later still shows the indicator.
            Website151577.this.loading = true;
            Website151577.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(value=24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Newer WebViews call this overload, and it feeds the same handleUrl as the String
            // overload below.
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and blocked without being parsed.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return this.handleUrl(webView, Uri.parse(url));
        }
    }

}
