/*
 * Resolves the launcher activity, builds it with the launcher intent and lets 6 seconds of
 * main-looper time pass. It then builds whatever activity the splash started, using the intent it
 * sent, and prints that screen's title and numbered list entries. Each class is loaded by the name
 * Robolectric reports, so the output follows the manifest and not a fixed class.
 */
package com.mivorio.dev665279.app933710;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher does: the splash screen, its delay
 * let pass, then the screen it opens, reported with its entries. Run it with the README's start
 * command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first resolved activity is taken; DashboardTest checks that there is exactly one.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(context, launcher.activityInfo.name);
        System.out.println("Launcher starts " + launcher.activityInfo.name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> splashClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity splash = Robolectric.buildActivity(splashClass, main).setup().get();
        // Six seconds is more than the splash delay, which DashboardTest bounds at 5001 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("After its delay the splash opens " + next.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // Building the screen with the splash's own intent keeps the extras and categories it was
        // started with.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        System.out.println(screen.getTitle() + ", entries:");
        // The list is looked up by the dashboard's id, so the opened screen has to contain it.
        ListAdapter entries = ((ListView) screen.findViewById(R.id.dashboard_list)).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are numbered from 1 for display.
            System.out.println("  " + (i + 1) + ". " + entries.getItem(i));
        }
    }
}
