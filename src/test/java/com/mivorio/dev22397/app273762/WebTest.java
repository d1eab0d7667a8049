/*
 * Covers every web section that the launcher's activity_000_classes array lists under a name
 * starting with Website. Each screen is built straight from an intent naming its class, with an
 * optional NAVIGATION_PAGE extra. Tests call the screen's WebViewClient, DownloadListener and
 * WebChromeClient directly with chosen URLs, then read the intents, toasts, dialogs and permission
 * requests left behind through Robolectric's shadows. shadowOf(app).checkActivities decides
 * whether starting an activity with no handler succeeds or fails, which selects between the intent
 * path and the toast path. Pages are bundled assets in a folder named after the section, and asset
 * builds their URLs.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Extra holding a page path inside the section's asset folder, starting with a slash.
     */
    static final String PAGE = "com.mivorio.dev22397.app273762.NAVIGATION_PAGE";
    static final String PKG = "com.mivorio.dev22397.app273762.";

    /** The web sections, as the launcher lists them. */
    static List<String> webSections() {
        List<String> web = new ArrayList<String>();
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            // Only the part after the package prefix is kept, so the full class name ending in
            // Website151548 gives "Website151548".
            if (name.startsWith(PKG + "Website")) {
                web.add(name.substring(PKG.length()));
            }
        }
        return web;
    }

    static Activity open(String section, String page) throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), PKG + section);
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        return open(intent);
    }

    static Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component, so open also works on intents the screens
        // themselves start.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class), intent).setup().get();
        // Idling lets the initial page load posted by the screen run before the WebView is
        // inspected.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static WebView web(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    static String asset(String section, String page) {
        // For example asset("Website151548", "/index.html") names index.html inside the
        // Website151548 folder under the android_asset root.
        return "file:///android_asset/" + section + page;
    }

    /** Records a page's location prompt's answer. */
    static class Answer implements GeolocationPermissions.Callback {
        /**
         * Stays null until invoke runs, so null means the prompt has not been answered yet.
         */
        Boolean allowed;

        public void invoke(String origin, boolean allow, boolean retain) {
            allowed = allow;
        }
    }

    @Test
    public void webSectionFromTheLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int row = Arrays.asList(launcher.getParentClassNamesArray()).indexOf(PKG + "Website151548");
        list.performItemClick(null, row, row);
        Activity screen = open(shadowOf(launcher).getNextStartedActivity());
        WebView webView = web(screen);
        assertEquals("Website 151548", screen.getTitle().toString());
        assertEquals(asset("Website151548", "/index.html"), shadowOf(webView).getLastLoadedUrl());
        assertNotNull(screen.getAssets().open("Website151548/index.html"));

        WebViewClient client = shadowOf(webView).getWebViewClient();

        // a page link loads in place; an app link opens the section at that page
        assertFalse(client.shouldOverrideUrlLoading(webView, asset("Website151548", "/page2.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website151548/page2.html"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("/page2.html", next.getStringExtra(PAGE));
        assertEquals(asset("Website151548", "/page2.html"), shadowOf(web(open(next))).getLastLoadedUrl());

        // a download with no viewer for its type goes to the browser
        String pdf = "http://web.example.com/sample.pdf";
        // With checks on, starting an intent no activity resolves throws. The PDF viewer start
        // fails and the screen falls back to the browser registered here for http VIEW.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(webView).getDownloadListener().onDownloadStart(pdf, "", "", "application/pdf", 1);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(pdf, next.getDataString());
        // The fallback intent carries the URL without the PDF type, so it resolves to the browser.
        assertNull(next.getType());

        // Back with no page history left leaves the screen
        back(screen);
        assertTrue(screen.isFinishing());
    }

    static void back(Activity screen) {
        // Both halves of a key press are sent, then the looper idles so anything posted by the
        // back handling runs.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Each link kind, the intent it starts, and the toast where no app takes it. */
    static final Object[][] LINKS = {
        {"tel:+15550100", Intent.ACTION_DIAL, R.string.dialer_not_available},
        {"sms:+15550100", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
        {"smsto:+15550100", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url},
        {"mailto:info@example.com", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
        {"geo:0,0?q=London", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
        {"market://details?id=com.example.app", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
        {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
    };

    @Test
    public void everyWebSectionOpensReloadsGoesBackAndHandsLinksToApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> sections = webSections();
        // The count is fixed, so adding or removing a Website entry in the array changes this
        // assertion.
        assertEquals(23, sections.size());
        for (String section : sections) {
            // Off, every start succeeds even with no handler, so each link's intent is recorded
            // rather than toasted.
            shadowOf(app).checkActivities(false);
            Activity screen = open(section, null);
            WebView webView = web(screen);
            assertEquals(section, asset(section, "/index.html"), shadowOf(webView).getLastLoadedUrl());
            assertNotNull(screen.getAssets().open(section + "/index.html"));
            WebViewClient client = shadowOf(webView).getWebViewClient();
            ShadowActivity shadow = shadowOf(screen);
            MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.refresh);
            // The refresh item's action view is expanded while a page loads and collapsed when it
            // finishes.
            client.onPageStarted(webView, asset(section, "/page2.html"), null);
            assertTrue(section, refresh.isActionViewExpanded());
            client.onPageFinished(webView, asset(section, "/page2.html"));
            assertFalse(section, refresh.isActionViewExpanded());
            screen.onOptionsItemSelected(refresh);
            assertEquals(section, 1, shadowOf(webView).getReloadInvocations());
            // With history present, back goes back inside the WebView and the screen stays open.
            shadowOf(webView).setCanGoBack(true);
            back(screen);
            assertEquals(section, 1, shadowOf(webView).getGoBackInvocations());
            assertFalse(section, screen.isFinishing());
            // With checks off the viewer start succeeds, so the intent keeps both the PDF type and
            // the URL.
            shadowOf(webView).getDownloadListener().onDownloadStart("http://web.example.com/a.pdf", "", "", "application/pdf", 1);
            Intent viewer = shadow.getNextStartedActivity();
            assertEquals(section, "application/pdf", viewer.getType());
            assertEquals(section, "http://web.example.com/a.pdf", viewer.getDataString());
            for (Object[] link : LINKS) {
                // Each link is taken over and started with its action. The part after the scheme
                // is kept unchanged, so tel:+15550100 gives ACTION_DIAL with +15550100.
                assertTrue(section + " " + link[0], client.shouldOverrideUrlLoading(webView, (String) link[0]));
                Intent started = shadow.getNextStartedActivity();
                assertEquals(section + " " + link[0], link[1], started.getAction());
                assertEquals(section + " " + link[0], Uri.parse((String) link[0]).getSchemeSpecificPart(),
                    started.getData().getSchemeSpecificPart());
            }
            // Now every start fails, and each link kind must show its own toast from LINKS.
            shadowOf(app).checkActivities(true);
            for (Object[] link : LINKS) {
                client.shouldOverrideUrlLoading(webView, (String) link[0]);
                assertEquals(section + " " + link[0], app.getString((Integer) link[2]), ShadowToast.getTextOfLatestToast());
            }
            // an app link to no section fails with a toast; a web link loads in place
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Nowhere/page2.html"));
            assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://Nowhere/page2.html"),
                ShadowToast.getTextOfLatestToast());
            // Plain web links return false and start nothing, so the WebView loads them itself.
            assertFalse(section, client.shouldOverrideUrlLoading(webView, "http://web.example.com/"));
            assertNull(shadow.getNextStartedActivity());
            // a blank page after a link repeats it: a web link reloads, an app's link is sent again
            assertTrue(section, client.shouldOverrideUrlLoading(webView, "about:blank"));
            assertEquals(section, "http://web.example.com/", shadowOf(webView).getLastLoadedUrl());
            shadowOf(app).checkActivities(false);
            client.shouldOverrideUrlLoading(webView, "geo:0,0?q=London");
            client.shouldOverrideUrlLoading(webView, "about:blank");
            // The first intent is the geo link itself. The second is the same link sent again for
            // the blank page that followed it.
            shadow.getNextStartedActivity();
            assertEquals(section, "geo:0,0?q=London", shadow.getNextStartedActivity().getDataString());
            // Finished so each section starts from its own fresh screen.
            screen.finish();
        }
    }

    @Test
    public void navigationPageOpensAndClimbingOutIsRefused() throws Exception {
        // Only these four sections are checked for a page path that climbs out of the folder.
        List<String> checked = Arrays.asList("Website151548", "Website151550", "Website151556", "Website151576");
        for (String section : webSections()) {
            assertEquals(section, asset(section, "/page2.html"), shadowOf(web(open(section, "/page2.html"))).getLastLoadedUrl());
            if (checked.contains(section)) {
                // A path that climbs into another section's folder loads this section's own index
                // instead.
                assertEquals(section, asset(section, "/index.html"),
                    shadowOf(web(open(section, "/../Website151544/index.html"))).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void locationPromptWhereTheScreenEnablesIt() throws Exception {
        // Sections whose screens refuse the location prompt at once, without asking for
        // permissions.
        List<String> off = Arrays.asList("Website151544", "Website151553", "Website151559", "Website151562",
            "Website151563", "Website151565", "Website151570", "Website151574", "Website151576", "Website151577");
        // The order must match the grant arrays given to onRequestPermissionsResult below.
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        for (String section : webSections()) {
            Activity screen = open(section, null);
            Answer answer = new Answer();
            shadowOf(web(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://web.example.com", answer);
            if (off.contains(section)) {
                assertEquals(section, Boolean.FALSE, answer.allowed);
                continue;
            }
            assertNull(section, answer.allowed);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(section, 1, request.requestCode);
            // Fine granted with coarse denied still refuses, so both must be granted to allow.
            screen.onRequestPermissionsResult(1, both, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            assertEquals(section, Boolean.FALSE, answer.allowed);

            // after a refusal the screen explains first; OK asks again, and a full grant allows
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(both[0], true);
            screen = open(section, null);
            answer = new Answer();
            shadowOf(web(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://web.example.com", answer);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // OK on the dialog requests the permissions again under the same code 1.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(section, 1, shadowOf(screen).getLastRequestedPermission().requestCode);
            screen.onRequestPermissionsResult(1, both, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals(section, Boolean.TRUE, answer.allowed);
            // Reset so the next section's first prompt asks directly, with no dialog.
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(both[0], false);
        }
    }
}
