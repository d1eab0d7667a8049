/*
 * Runs the app's launcher inside Robolectric from the command line and prints what it shows. main
 * turns an optional argument into a fully qualified section class name, passes it through a system
 * property, and runs Launch as a JUnit test. Launch prints the launcher's title and rows; if a
 * section was named, it taps that row, builds the activity started, drives the services it starts,
 * and prints the visible text of its view tree. The exit code tells whether the run succeeded.
 */
package com.mivorio.dev22397.app273762;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric: prints the launcher's title and its sections; given a
 * section's class name, opens that section from the launcher's row and prints what it shows.
 */
public class Main {

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "h2000dp") // a screen tall enough that every row of a list is laid out
    public static class Launch {
        @Test
        public void run() {
            // Robolectric loads this class again in its sandbox: the section comes as a property.
            String section = System.getProperty("section");
            // As on a device, a screen that binds one of the app's services gets the service's binder.
            System.setProperty("robolectric.bindRealServices", "true");
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println(launcher.getSupportActionBar().getTitle());
            ListView list = (ListView) launcher.findViewById(R.id.list);
            // Row labels come from the list and class names from this array, paired by index: row
            // i is printed with entry i.
            String[] classes = launcher.getParentClassNamesArray();
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i) + "  (" + classes[i] + ")");
            }
            if (section == null) {
                return;
            }
            // The row is found by the class name's position in the array; an unknown name fails
            // the run rather than clicking some other row.
            int row = java.util.Arrays.asList(classes).indexOf(section);
            if (row < 0) {
                throw new IllegalArgumentException("no section " + section);
            }
            // The click only records the started intent, so the activity is then built from that
            // intent to receive its extras.
            list.performItemClick(list.getChildAt(row), row, row);
            Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            runServices(screen);
            System.out.println("> " + screen.getTitle());
            print(screen.getWindow().getDecorView());
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            }
        }

        /** As a device would, gives each service the screen starts its intent, until none is left. */
        private static void runServices(Activity screen) {
            // Services are kept by class name, so later intents for the same plain Service reach
            // one instance. The queue is drained after idling the looper, so services started
            // during the screen's setup are included.
            java.util.Map<String, Service> running = new java.util.HashMap<>();
            ShadowLooper.idleMainLooper();
            for (Intent intent = Shadows.shadowOf(screen.getApplication()).getNextStartedService(); intent != null;
                 intent = Shadows.shadowOf(screen.getApplication()).getNextStartedService()) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // An IntentService gets a new instance per intent, and its onHandleIntent is
                    // called here on this thread, since onStartCommand would pass the work to a
                    // background thread.
                    if (IntentService.class.isAssignableFrom(type)) {
                        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
                    } else {
                        Service service = running.get(type.getName());
                        if (service == null) {
                            service = Robolectric.buildService(type, intent).create().get();
                            running.put(type.getName(), service);
                        }
                        if (intent.getAction() != null) { // Robolectric lists a bound service here too
                            // The start id passed is the count of distinct services created so
                            // far.
                            service.onStartCommand(intent, 0, running.size());
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                // Idling after each intent lets the service's posted work run; any services that
                // work starts join the queue and are taken by the same loop.
                ShadowLooper.idleMainLooper();
            }
        }

        /**
         * Depth-first walk that skips invisible views together with their children. A TextView
         * with text prints that text, a WebView prints its URL, and other groups are descended
         * into; empty TextViews and other leaf views print nothing.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            } else if (view instanceof WebView) {
                System.out.println("  [page] " + ((WebView) view).getUrl());
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            // A name without a dot is taken as a simple class name in the app's package, so
            // Podcast5626 becomes that package's Podcast5626 class; a dotted name is used as
            // given.
            System.setProperty("section", args[0].contains(".") ? args[0] : "com.mivorio.dev22397.app273762." + args[0]);
        }
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric's main thread is not a daemon
    }
}
