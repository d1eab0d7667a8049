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
import java.lang.reflect.Method;

/**
 * Activity that shows one website in a WebView and sends non-web links (tel, sms, mailto, geo,
 * market, vnd.youtube) to other apps.
 */
public class Website151574 extends MivorioActivity
{
    WebView  webView;

    MenuItem refreshItem;

    int initState = -1;

    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private int lastIndex = -1;

    private boolean externalHandling = false;
    private boolean loading = false;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Calls a no-argument WebView method by name. Nothing happens when webView is null, and lookup
     * or invocation failures are ignored.
     */
    private void invokeWebViewMethod(String m)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(m);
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
    }
    
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    private final class AppWebViewClient extends WebViewClient
    {
        String lastUrl = "";
        
        /**
         * Used on API 24 and above; older versions call the String overload, which parses the URL
         * first.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return shouldOverrideUri(view, request.getUrl());
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is recorded as lastUrl and never loaded.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            
            Uri uri = Uri.parse(url);
            
            return shouldOverrideUri(view, uri);
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }
        
        private boolean launchIntent(String action, Uri uri, int failureMessage)
        {
            // lastUrl is set before the attempt, so the about:blank branch can replay this link
            // even if no activity handles it.
            lastUrl = uri.toString();
            
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                // A failureMessage of 0 means the failure is silent.
                if (failureMessage != 0)
                {
                    Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
                }
                
                return false;
            }
        }
        
        private boolean launchIntentForUri(Uri uri, String type)
        {
            lastUrl = uri.toString();
            
            try
            {
                Intent intent = IntentUtils.createIntent(uri, type);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Routes every navigation. Returning true keeps the WebView from loading the URL; false
         * lets it load. The order of the branches matters: internal links come first, and
         * sms/smsto are handled here only when externalHandling is off, so with it on they fall
         * through to the external branch.
         */
        private boolean shouldOverrideUri(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentUtils.openAppLink(Website151574.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                Uri actionUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, actionUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri actionUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentForUri(actionUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri actionUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, actionUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri actionUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, actionUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri actionUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, actionUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri actionUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, actionUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling)
            {
                Uri actionUri = null;
                String actionUrl = null;
                
                // The outer try covers both toExternalUri and openInBrowser. If actionUri was
                // already built when something fails, the message names that URI; otherwise it
                // names the original one.
                try
                {
                    // URIs that belong in the WebView are loaded in place even when external
                    // handling is on.
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    
                    actionUri = IntentFactory.toExternalUri(uri);
                    actionUrl = actionUri.toString();
                    
                    try
                    {
                        IntentUtils.openUrl(view.getContext(), actionUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    
                    lastUrl = actionUrl;
                    return true;
                }
                catch (Exception e)
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (actionUri != null)
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(actionUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = actionUrl;
                            return true;
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    lastUrl = url;
                    return true;
                }
            }
            else
            {
                // This exact asset URL is always left to the WebView.
                if ("file:///android_asset/webkit/".equals(url))
                {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url))
                {
                    // When the view goes to about:blank, lastUrl still holds the last link handled
                    // here. For one of the schemes listed, that link is dispatched again instead
                    // of loading the blank page; otherwise lastUrl is reloaded in the view.
                    Uri lastUri = Uri.parse(lastUrl);
                    
                    boolean t = lastUri != null ?
                            ("mivorio".equals(lastUri.getScheme()) ||
                             "tel".equals(lastUri.getScheme()) ||
                             "mailto".equals(lastUri.getScheme()) ||
                             "geo".equals(lastUri.getScheme()) ||
                             "market".equals(lastUri.getScheme()) ||
                             "vnd.youtube".equals(lastUri.getScheme()) ||
                             "sms".equals(lastUri.getScheme()) ||
                             "smsto".equals(lastUri.getScheme()))
                            :
                            false;
                    
                    if (t)
                    {
                        shouldOverrideUri(view, lastUri);
                        return true;
                    }
                    
                    view.loadUrl(lastUrl);
                    return true;
                }
                
                lastUrl = url;
                return false;
            }
        }
        
        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }
        
        @Override
        public final void onPageFinished(WebView view, String url)
        {
            loading = false;
            
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes cookies from this page load to persistent storage.
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag lets onCreateOptionsMenu start the refresh animation if the menu is built
            // after loading has begun.
            loading = true;
            startRefreshAnimation();
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }
    
    private final class WebChromeEventClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes gives a quota
            // of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151574.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website151574.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // The third argument false means WebView does not retain the decision, so the
                    // prompt comes back on a later request.
                    callback.invoke(origin, true, false);
                    return;
                }

                // The callback and origin are kept so that onRequestPermissionsResult or the
                // dialog can answer the page once the user decides.
                pendingCallback = callback;
                pendingOrigin = origin;

                if (ActivityCompat.shouldShowRequestPermissionRationale(Website151574.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website151574.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i)
                        {
                            switch (i)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website151574.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website151574.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Dismissing the rationale dialog denies access, so the page is
                                // never left without an answer.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        })
                        .create()
                        .show();
                }
                else
                {
                    ActivityCompat.requestPermissions(Website151574.this, locationPermissions, 1);
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website151574_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 marks the state as not yet resolved, so it is resolved only once.
        if (initState == -1)
        {
            initState = ActivityHelper.getActivityId(this);
        }

        setToolbarTitle(R.string.Website151574_activity_title);

        // createInstance must run before the CookieSyncManager.getInstance calls in onResume,
        // onPause and onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new WebChromeEventClient());

        // The WebView asks for location only when geolocationEnabled is set; otherwise the prompt
        // handler refuses every origin.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under this package's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed content mode and third-party cookie settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Plugin state is available only from API 8.
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // zoomEnabled turns built-in zoom, zoom support, overview mode and wide viewport on or off
        // together. The on-screen zoom buttons stay hidden, so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                // A download is first offered to an app registered for its MIME type and falls
                // back to the browser if none exists.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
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
        
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null)
        {
            page = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
        }
        
        // A requested page wins over saved state, and saved state wins over the default URL.
        if (page != null && !page.equals(""))
        {
            String pageUrl = "file:///android_asset/" + "Website151574" + page;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website151574_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be created after a page has started loading, so the animation is started
        // here as well as in onPageStarted.
        if (loading)
        {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh)
        {
            if (webView != null)
            {
                webView.reload();
            }
            // The refresh item is consumed even when there is no WebView to reload.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Invoked by reflection; a missing method is ignored.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 matches the requests made in the geolocation prompt. An empty
        // grantResults (an interrupted request) counts as a denial. Access is allowed only if
        // every requested permission was granted.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null)
        {
            boolean allow = true;

            if (grantResults.length > 0)
            {
                for (int i : grantResults)
                {
                    if (i != PackageManager.PERMISSION_GRANTED)
                    {
                        allow = false;
                        break;
                    }
                }
            }
            else
            {
                allow = false;
            }

            pendingCallback.invoke(pendingOrigin, allow, false);

            // Clearing the pending pair sends any later result with code 1 to super rather than
            // answering a callback twice.
            pendingCallback = null;
            pendingOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Invoked by reflection; a missing method is ignored.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        webView.saveState(outState);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }
}
