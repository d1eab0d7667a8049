/*
 * Checks that the launcher shows one row per entry of the activity_000_classes array, each
 * labelled as ActivityHelper names it. Tapping a row must start that class, which must exist, be
 * an Activity and resolve through the package manager.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEverySectionByTitleAndOpensTheOneTapped() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertTrue(classes.length > 0);
        assertEquals(classes.length, list.getCount());
        for (int row = 0; row < classes.length; row++) {
            assertEquals(ActivityHelper.getActivityName(launcher, row), list.getItemAtPosition(row));
            // Each click queues one started activity and getNextStartedActivity takes it off the
            // queue, so each row is checked against its own intent.
            list.performItemClick(null, row, row);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[row], opened.getComponent().getClassName());
            assertTrue(Activity.class.isAssignableFrom(Class.forName(classes[row])));
            assertNotNull(classes[row], launcher.getPackageManager().resolveActivity(opened, 0));
        }
    }
}
