/*
 * Hosts one WebView screen that opens one of three things: a page from the app's bundled assets
 * named by the launching intent, the WebView state saved earlier, or a start URL kept as a string
 * resource. onCreate wires up a chrome client for storage quota and geolocation prompts, a view
 * client that routes each navigation, and a download listener that hands files to other apps. The
 * view client sends non-web schemes such as tel, mailto, geo and market to outside apps through
 * intents. It also records the last URL so that an about:blank navigation can be replayed. Page
 * start and finish set the shared loading flag, which keeps the refresh item's spinner in step
 * even when the menu is built during a load.
 */
package com.mivorio.dev22397.app273762;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Website151553 extends MivorioActivity {
  WebView webView;
  MenuItem refreshItem;
  /**
   * Stays -1 until onCreate fills it from ActivityHelper; the check there keeps any id that is
   * already set.
   */
  int cacheKey = -1;
  private int savedState = -1;
  private boolean preferAppLinks = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so that a
   * menu built while a page is still loading shows the spinner.
   */
  private boolean loading = false;
  /**
   * While false, onCreate leaves WebView geolocation off and every location prompt is answered
   * with a denial without asking for runtime permissions.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together in
   * onCreate.
   */
  private boolean zoomEnabled = true;

  /**
   * Holds the WebView's geolocation callback while a permission request or rationale dialog is
   * open; onRequestPermissionsResult answers it and then clears this field and the origin.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Both location permissions are requested together under request code 1, the code
   * onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = new String[]{
          android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Looks up a public no-argument WebView method by name and invokes it on the current view; a
   * null view is skipped, and a missing method or a failed call is swallowed, so nothing happens
   * in those cases.
   */
  private void callWebViewMethod(String method) {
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
   * Does nothing until onCreateOptionsMenu has stored refreshItem, which is why that method calls
   * this again when a load is already in progress.
   */
  protected final void startRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website151553_activity_title);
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

  private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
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
    super.onCreate(bundle);
    if (cacheKey == -1) {
      // The id comes from ActivityHelper for this activity instance.
      cacheKey = ActivityHelper.getActivityId(this);
    }
    setToolbarTitle(R.string.Website151553_activity_title);
    // Creating the instance here means the CookieSyncManager.getInstance calls in onResume,
    // onPause and onPageFinished have an instance to return.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new PageChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new PageWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true); // Allow the browser to use HTML5 database features
    // The database path sits under the app's private data directory and is built from the package
    // name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true); // Allow the browser to use HTML5 local storage features
    // Mixed-content mode and per-WebView third-party cookie control exist only from API 21, so
    // older devices keep their defaults.
    if (android.os.Build.VERSION.SDK_INT >= 21) { // Allow 3rd party cookies
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (android.os.Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Asks the system to view the download URL with its reported MIME type; if no app accepts
    // that, the URL alone is handed to IntentUtils.openUrl.
    webView.setDownloadListener(new DownloadListener() {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });
    // Priority order: a non-empty NAVIGATION_PAGE extra loads an asset page, otherwise a saved
    // bundle restores history, otherwise the start URL loads.
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE");
    }
    if (navigationPage == null || navigationPage.equals("")) {
      if (bundle != null) {
        webView.restoreState(bundle);
      } else {
        webView.loadUrl(getString(R.string.Website151553_webview_content));
      }
    } else {
      String url = "file:///android_asset/" + "Website151553" + navigationPage;
      webView.loadUrl(url);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so the page callbacks can expand and collapse the refresh spinner.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      startRefreshSpinner();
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
  public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
    // Back walks the WebView history first and leaves the activity only when there is none.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, keyevent);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem) {
    // The refresh item is consumed even when there is no WebView to reload.
    if (menuitem.getItemId() == R.id.refresh) {
      if (webView != null) {
           webView.reload();
      }
      return true;
    } else {
      return super.onOptionsItemSelected(menuitem);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView by reflection and stops cookie syncing; onResume reverses both steps in
    // the same order.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a parked callback and origin is answered here; every other result
    // goes to the superclass.
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean permissionGranted = false;
      // An empty result array, as from an interrupted request, counts as a denial; otherwise every
      // entry must be granted.
      if (grantResults.length > 0) {
        permissionGranted = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            break;
          }
        }
      }
      // The final false tells the WebView not to retain the decision, so the origin is asked again
      // next time.
      pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
      // Clearing both fields keeps a later permission result from answering a callback a second
      // time.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Writes the WebView's back/forward list into the bundle that onCreate later passes to
    // restoreState.
    webView.saveState(bundle);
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
   * Answers WebView requests for more HTML5 database storage and for geolocation access, tying the
   * latter to Android runtime permissions.
   */
  private final class PageChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaupdater) {
      // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
      quotaupdater.updateQuota(estimatedDatabaseSize * 2L);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // If both location permissions are already held, the origin is allowed at once; otherwise
        // the callback is parked and permission is requested, after a rationale dialog if Android
        // asks for one.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151553.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Website151553.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Website151553.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Website151553.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK starts the permission request, whose result reaches
                // onRequestPermissionsResult; Cancel denies the origin straight away.
                switch(which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Website151553.this, locationPermissions, 1);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };

            // Covers dismissal by back press or an outside tap, which the button listener never
            // sees.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            new android.support.v7.app.AlertDialog.Builder(Website151553.this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, onClickListener)
              .setNegativeButton(android.R.string.cancel, onClickListener)
              .setOnCancelListener(onCancelListener)
              .create()
              .show();
          } else {
            ActivityCompat.requestPermissions(Website151553.this, locationPermissions, 1);
          }
        }
    } else {
        // With geolocation disabled, every origin is refused.
        callback.invoke(origin, false, false);
      }
    }

  }

  /**
   * Decides, for each navigation, whether the WebView loads the URL itself or hands it to another
   * app, and tracks the last target in lastUrl.
   */
  private final class PageWebViewClient extends WebViewClient {
    /**
     * Updated on nearly every navigation; the about:blank branch in handleUrl reloads or
     * re-dispatches this value.
     */
    String lastUrl = "";

    /**
     * Returns true when the WebView must not load the URI itself. Checks run in a fixed order: app
     * links, tel, sms, mailto, geo, market, vnd.youtube, then the preferAppLinks branch, then
     * ordinary pages. Each scheme branch falls through to the final return true.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriStr = uri.toString();
      if (UriUtils.isAppLink(uri)) {
        if (!IntentUtils.openAppLink(Website151553.this, uri)) {
          Toast.makeText(Website151553.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), android.widget.Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // The number is converted to a dial URI and opened with ACTION_DIAL, which shows the
        // dialer without placing a call.
        launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
      } else if (!(preferAppLinks) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchUri(IntentFactory.prepareUri(uri,5432), scheme);
      } else if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5418), R.string.no_email_clients_configured);
      } else if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5418), R.string.no_app_found_to_open_map_location);
      } else if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5432), R.string.no_app_found_to_open_market_link);
      } else if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri,5383), R.string.no_app_found_to_open_url);
      } else if (preferAppLinks) {
        String appLink = null;
        Uri appLinkUri =  null;
        try {
          // Web URIs still load inside the WebView; any other scheme is converted and opened
          // externally.
          if (UriUtils.isWebUri(uri)) {
            lastUrl = uriStr;
            return false;
          }
          appLinkUri = IntentFactory.toExternalUri(uri);
          appLink = appLinkUri.toString();
          try {
            IntentUtils.openUrl(view.getContext(), appLink);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(Website151553.this.getApplicationContext(), getString(R.string.no_app_found_to_open_url), android.widget.Toast.LENGTH_SHORT).show();
          }
          lastUrl = appLink;
          return true;
        } catch (Exception e) {
        }

        // The link could not be handed over: report the failure
        if (UriUtils.isWebUri(uri)) {
          Toast.makeText(Website151553.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), android.widget.Toast.LENGTH_SHORT).show();
          lastUrl = uriStr;
        } else {
          if (appLinkUri != null) {
            Toast.makeText(Website151553.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(appLinkUri)), android.widget.Toast.LENGTH_SHORT).show();
            lastUrl = appLink;
          } else {
            Toast.makeText(Website151553.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), android.widget.Toast.LENGTH_SHORT).show();
            lastUrl = uriStr;
          }
        }
      } else {
        // This exact asset URL is always left for the WebView to load.
        if ("file:///android_asset/webkit/".equals(uriStr)) {
          return false;
        } else if ("about:blank".equalsIgnoreCase(uriStr)) {
          Uri last = Uri.parse(lastUrl);
          boolean handled = false;
          if (last != null) {
            String lastScheme = last.getScheme();
            handled = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                "sms".equals(lastScheme) || "smsto".equals(lastScheme));
          }
          if (handled) {
            handleUrl(view, last);
          } else {
            view.loadUrl(lastUrl);
          }
          return true;
        } else {
          // Any other URL is recorded and loaded by the WebView.
          lastUrl = uriStr;
          return false;
        }
      }
      return true;
    }

    /**
     * lastUrl is set before the launch, so it changes even when no app accepts the intent; a
     * string id of 0 suppresses the toast.
     */
    private boolean launchIntent(String action, Uri uri, int errorMessageStringId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorMessageStringId != 0) {
          Toast.makeText(Website151553.this.getApplicationContext(), errorMessageStringId, android.widget.Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Builds the intent for the given scheme through IntentUtils; any failure shows the generic
     * no-app toast.
     */
    private boolean launchUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(Website151553.this.getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    @Override
    public final void onLoadResource(WebView webview, String url) {
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
      // Clears the loading flag, collapses the spinner and flushes cookies to persistent storage
      // once the page finishes.
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
      // Reaches the spinner only after the menu exists; otherwise onCreateOptionsMenu starts it
      // from the loading flag.
      loading = true;
      startRefreshSpinner();
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {}

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
      return super.shouldInterceptRequest(webView, url);
    }

    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
      // A null or empty URL is consumed without loading and is stored as lastUrl.
      if (url != null && !url.equals("")) {
        return handleUrl(webview, Uri.parse(url));
      } else {
        lastUrl = url;
        return true;
      }
    }
  }
}
