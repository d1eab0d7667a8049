/*
 * Shows one WebView screen and decides, link by link, whether the WebView loads a URL or another
 * app is started with an intent. AppWebViewClient keeps the last handled URL in lastUrl so that a
 * later jump to about:blank can replay it. AppChromeClient answers geolocation prompts by parking
 * the WebView callback and origin in shared fields until onRequestPermissionsResult, matching
 * request code 1, resolves them. Page start and finish switch the loading flag and the refresh
 * menu item's action view. onPause and onResume forward to the WebView by reflection and stop or
 * start cookie syncing.
 */
package com.mivorio.dev22397.app273762;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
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

public class Website151572 extends MivorioActivity {
  WebView webView;
  /**
   * A value of -1 means no id has been assigned yet; onCreate fills it once from ActivityHelper.
   */
  int sessionId = -1;
  private int pendingIndex = -1;
  // when set, links are opened outside of the app
  private boolean externalBrowser = false;
  // indicates whether the page is loading or not
  private boolean loading = false;
  /**
   * Read in onCreate to enable WebView geolocation, and in the prompt handler, where false denies
   * every origin at once.
   */
  private boolean geolocationEnabled = true;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
   * onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Both location permissions are always requested together under request code 1, the code
   * onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * pendingCallback and pendingOrigin hold a geolocation prompt awaiting an answer;
   * onRequestPermissionsResult invokes the callback and then clears both.
   */
  private GeolocationPermissions.Callback pendingCallback = null;
  private String pendingOrigin = null;
  /**
   * Stays null until onCreateOptionsMenu runs, which is why every use checks for null.
   */
  MenuItem refreshItem;

  private final class AppChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size, so an estimate of 5 MB asks for a 10 MB quota, leaving
      // room before the next quota callback.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (!geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }
      // Allows without asking only when both permissions are already granted; retain is false, so
      // the WebView does not remember the decision.
      if (ContextCompat.checkSelfPermission(Website151572.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(Website151572.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      {
        callback.invoke(origin, true, false);
        return;
      }
      // Stored before branching because both the dialog listeners and the permission result read
      // these fields later.
      pendingCallback = callback;
      pendingOrigin = origin;
      // When the system says a rationale is due for either permission, a dialog explains first; OK
      // goes on to the system request, while Cancel or dismissing denies.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Website151572.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website151572.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        final String message = getString(R.string.location_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // request the permission
                ActivityCompat.requestPermissions(Website151572.this, locationPermissions, 1);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // Denies at once without asking the system, so onRequestPermissionsResult does not
                // run for this prompt.
                pendingCallback.invoke(pendingOrigin, false, false);
                break;
            }
          }
        };
        // Cancelling the dialog also denies, so the WebView always gets an answer for this prompt.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingCallback.invoke(pendingOrigin, false, false);
          }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(Website151572.this);
        b.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
      }
      else {
        ActivityCompat.requestPermissions(Website151572.this, locationPermissions, 1);
      }
    }
  }

  private final class AppWebViewClient extends WebViewClient {
    /**
     * Updated by every branch that starts an intent or lets the WebView load a URL; the
     * about:blank branch of handleUrl replays it.
     */
    String lastUrl = "";

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true stops the WebView from loading a null or empty URL.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
    }

    /**
     * Both overloads feed into handleUrl, so all routing lives in one method.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    /**
     * Any exception while starting the activity yields false, with errorMessage shown as a toast
     * unless it is 0; the scheme branches in handleUrl return true whatever this returns.
     */
    private boolean startIntent(String action, Uri uri, int errorMessage) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      }
      catch (Exception ignored) {
        if (errorMessage != 0 )
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * Builds the intent through IntentUtils.createIntent with the original scheme and shows the
     * same no-app toast on any failure.
     */
    private boolean openIntentUrl(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
      }
      catch (Exception ignored) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * Returns true when the URL was consumed (by an intent, a toast or its own loadUrl) and false
     * to let the WebView load it. App links are checked first, then the fixed schemes, then
     * externalBrowser mode, which always returns, so with externalBrowser set the about:blank
     * replay below is never reached.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!IntentUtils.openAppLink(Website151572.this, uri))
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
        lastUrl = uri.toString();
        return true;
      }
      // check for and handle tel link
      if ("tel".equals(scheme)) {
        // now attempt to start the phone application with the number
        uri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
        startIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
        return true;
      }
      else if (!externalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        // open sms message
        uri = IntentFactory.prepareUri(uri, 5432);
        openIntentUrl(uri, scheme);
        return true;
      }
      // check for and handle email address
      else if ("mailto".equals(scheme)) {
        // now attempt to start the email application with the address
        uri = IntentFactory.prepareUri(uri, 5418);
        startIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5418);
        startIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5432);
        startIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5383);
        startIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
        return true;
      }
      else if (externalBrowser) {
        String externalUrl = null;
        Uri externalUri = null;
        try {
          // some links are still loaded inside the web view
          if (UriUtils.isWebUri(uri)) {
            lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try {
            IntentUtils.openUrl(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException ignored) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = externalUrl;
          return true;
        }
        catch (Exception ignored) {
          // display failed message
          Object displayName;
          // A web URI is named in its display format. If the conversion had already produced
          // externalUri, the toast names the converted URI and lastUrl takes its string; otherwise
          // the original URI is named.
          if (UriUtils.isWebUri(uri)) {
            displayName = UriUtils.formatForDisplay(UriUtils.getDisplayName(uri));
          }
          else {
            if (externalUri != null) {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
              lastUrl = externalUrl;
              return true;
            }
            displayName = UriUtils.getDisplayName(uri);
          }
          String message = getString(R.string.failed_to_open_url, displayName);
          Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        lastUrl = url;
        return true;
      }
      // leave the web view's own asset page to the web view
      if ("file:///android_asset/webkit/".equals(url)) return false;
      if ("about:blank".equalsIgnoreCase(url)) {
        uri = Uri.parse(lastUrl);
        boolean tryHandleUrl = false;
        if (uri != null) {
          scheme = uri.getScheme();
          tryHandleUrl = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
            || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
            || "sms".equals(scheme) || "smsto".equals(scheme);
        }
        if (tryHandleUrl) {
          handleUrl(view, uri);
          return true;
        }
        view.loadUrl(lastUrl);
        return true;
      }
      // Every URL not caught above is recorded and left to the WebView.
      lastUrl = url;
      return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      return;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Setting loading lets onCreateOptionsMenu start the animation if the menu is built while a
      // page is still loading.
      loading = true;
      startRefreshAnimation();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      // Cookies are synced after each page finishes; this relies on
      // CookieSyncManager.createInstance having run in onCreate.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }
  }

  /**
   * Calls a public no-argument WebView method by name; lookup, access and invocation failures are
   * swallowed, so a method the running platform lacks is a no-op.
   */
  private void callWebView(String webViewMethodName)  {
    if (webView != null) {
      try { WebView.class.getMethod(webViewMethodName).invoke(webView); }
      catch (NoSuchMethodException ignored) {}          // do nothing if this method does not exist
      catch (IllegalAccessException ignored) {}         // or if it cannot be called
      catch (InvocationTargetException ignored) {} // or if the method throws an exception
    }
  }

  /**
   * The refresh item's expanded action view serves as the loading indicator, and onPageFinished
   * collapses it; nothing happens before the menu exists.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
  }

  @SuppressLint("SetJavaScriptEnabled") @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (sessionId == -1)
      sessionId = ActivityHelper.getActivityId(this);
    setToolbarTitle(R.string.Website151572_activity_title);
    // initialize cookies
    CookieSyncManager.createInstance(this);
    // CookieSyncManager.createInstance must come first, since onPageFinished, onPause and onResume
    // all call getInstance.
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new AppChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new AppWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    // Enabling database
    webView.getSettings().setDatabaseEnabled(true);
    // The database directory is built from the app's package name under /data/data.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    //noinspection deprecation
    webView.getSettings().setDatabasePath(databasePath);
    // On Lollipop and later, this WebView allows mixed content in compatibility mode and accepts
    // third-party cookies; older versions keep their defaults.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    // Enabling persistent storage
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      //noinspection deprecation
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // On-screen zoom buttons stay hidden even when zoom is enabled, leaving only pinch zoom.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Offers each download to another app as ACTION_VIEW with the URL and MIME type; if no
    // activity matches, IntentUtils.openUrl is tried, and nothing here catches failures from that
    // fallback.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // attempt to view the download with another app, else open it in the browser
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        }
        catch (ActivityNotFoundException ignored) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });
    String pageName = "";
    Intent i = getIntent();
    if (i != null)
      pageName = i.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
    if (pageName != null && !pageName.equals(""))
    {
      // support for navigation pages
      String url = "file:///android_asset/Website151572" + pageName;
      webView.loadUrl(url);
    }
    else if (savedInstanceState != null)
    {
      // restore from screen rotation
      webView.restoreState(savedInstanceState);
    }
    else
    {
      // load the configured start page
      webView.loadUrl(getString(R.string.Website151572_webview_content));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // If a page was already loading when the menu was built, onPageStarted found refreshItem null,
    // so the animation is started here instead.
    refreshItem = menu.findItem(R.id.refresh);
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
    // The back key walks the WebView history first; the activity handles it only when no earlier
    // page exists.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    // The reload fires onPageStarted, which restarts the refresh animation.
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
    // onResume reverses both steps, resuming the WebView by reflection and restarting cookie sync.
    callWebView("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // make sure the result belongs to the pending geolocation request
    if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
      // Counts as granted only if at least one result exists and every result is
      // PERMISSION_GRANTED. An empty array counts as denial, and results of GRANTED and DENIED
      // give false.
      boolean grantResult = false;
      if (grantResults.length > 0) {
        grantResult = true;
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            grantResult = false;
            break;
          }
        }
      }
      // The callback is invoked once, then both pending fields are cleared so a later result
      // cannot reuse them.
      pendingCallback.invoke(pendingOrigin, grantResult, false);
      pendingCallback = null;
      pendingOrigin = null;
    }
    else
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
    callWebView("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  /**
   * Writes the WebView's page history into outState, which onCreate reads back with restoreState.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    //noinspection deprecation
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
   * A single static helper is shared by all instances; isParentReachable asks it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

  // gets the parent class names
  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from an array resource rather than from code.
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return navHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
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
  protected String getActivityTitleForAnalytics() {
    // Analytics reuses the same title string resource that onCreate sets on the toolbar.
    return Website151572.this.getString(R.string.Website151572_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Reports a fixed activity type of "Website" whatever page is shown.
    return "Website";
  }
}
