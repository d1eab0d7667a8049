/*
 * Base activity for the app's screens. onCreate sets the layout through the abstract
 * setContentView() hook, then either shows the support action bar, with an Up arrow when
 * isParentReachable() says so, or hides it when isToolbarEnabled() is false. onPostCreate reports
 * the theme's primary colour to onToolbarSwatchReady and then queues onDelayedAdLoad.
 * onOptionsItemSelected turns Up into finishing the screen, and a section screen first restarts
 * MainActivity.
 */
package com.mivorio.dev22397.app273762;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the content through the no-argument setContentView() hook, shows the
 * action bar as the toolbar, and takes Up back to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether Up leads somewhere from a screen.
     */
    public static class ParentChecker {
        /**
         * In the "material" navigation style a detail screen goes up to the screen that opened it,
         * and a section listed by the launcher goes up to the launcher.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any other style, or a screen not built on this class, has no reachable parent.
            if (!"material".equals(style) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            MivorioActivity screen = (MivorioActivity) activity;
            // Reachable for a detail screen, or when the screen's own class name is in its parent
            // class names; with the default empty array only detail screens qualify.
            return screen.isDetailActivity()
                || Arrays.asList(screen.getParentClassNamesArray()).contains(screen.getClass().getName());
        }
    }

    /** Sets the screen's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The toolbar's colours are known; -1 means none, and the screen keeps its theme's. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Runs once the screen is shown, so that ads load after the content. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs right after super.onCreate, so a subclass can look up its views as soon as
        // this onCreate returns.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow follows isParentReachable(), which is false unless a subclass
                // overrides it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue color = new TypedValue();
        boolean themed = getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
        // The text colour is always passed as -1, and so is the background when the theme does not
        // resolve colorPrimary.
        onToolbarSwatchReady(themed ? color.data : -1, -1);
        // Posting to the decor view delays the ad hook to a later turn of the main thread, after
        // creation has returned.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /** Lets a screen that inflated its own menu show it, or not. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen only finishes and returns to the screen below it. A section screen
            // first starts MainActivity with CLEAR_TOP, which drops the screens above an existing
            // one, then finishes.
            if (!isDetailActivity()) {
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
