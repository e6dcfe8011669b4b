/*
 * Robolectric tests of the launcher path, the dashboard and a screen's action bar. The splash
 * screen is driven on the main looper's simulated clock to fix the delay before it opens the
 * dashboard, including when it is left or resumed in that time. The dashboard's list is clicked by
 * position and the activity it starts is read back from Robolectric. This checks both screen
 * entries and the e-mail entry.
 */
package com.mivorio.dev665279.app933710;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Dashboard_000 dashboard() {
        // setup runs the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(Dashboard_000.class).setup().get();
    }

    private Intent click(Dashboard_000 dashboard, int position) {
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // The click passes no view and uses the position as the id, so only the list's click
        // listener is exercised. The started activity is null when the click opens nothing.
        list.performItemClick(null, position, position);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void launcherOpensSplashThenDashboardWithItsEntries() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one activity in the package may answer the launcher.
        assertEquals(1, launchers.size());
        assertEquals(SplashScreenActivity.class.getName(), launchers.get(0).activityInfo.name);

        main.setClassName(context, launchers.get(0).activityInfo.name);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, main).setup().get();
        // After 1999 ms nothing has started yet, so the splash delay is longer than that.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // The loading circle and the icon are placed inside the splash image.
        View image = splash.findViewById(R.id.splash_view);
        for (int id : new int[]{R.id.splash_loading_circle, R.id.splash_icon_holder}) {
            View view = splash.findViewById(id);
            assertTrue(view.getX() + view.getLayoutParams().width <= image.getWidth());
            assertTrue(view.getY() + view.getLayoutParams().height <= image.getHeight());
        }
        // 1999 + 3002 = 5001 ms in total, by which point the dashboard has been opened.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3002));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), next.getComponent().getClassName());
        // The launcher category of the splash's own intent is passed on to the dashboard.
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(splash.isFinishing());
        // Left with back before its delay, the splash opens nothing.
        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class, main).setup();
        left.pause().stop().destroy();
        // Even 5001 ms after a splash was destroyed before its delay, no activity is started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
        // Left for a moment and taken up again, it still opens the dashboard and closes.
        ActivityController<SplashScreenActivity> back = Robolectric.buildActivity(SplashScreenActivity.class, main).setup();
        // Stopping and then restarting the splash still leads to the dashboard after the delay.
        back.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertEquals(Dashboard_000.class.getName(), shadowOf(back.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.get().isFinishing());

        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, next).setup().get();
        ListAdapter entries = ((ListView) dashboard.findViewById(R.id.dashboard_list)).getAdapter();
        String[] titles = new String[entries.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = (String) entries.getItem(i);
        // The order matters: positions 0 to 4 are the screen entries and position 5 is e-mail, as
        // the other tests click.
        assertArrayEquals(new String[]{"Radio 1", "Radio 2", "Website 1", "Website 2", "Website 3", "Send us an e-mail"}, titles);
    }

    @Test
    public void emailEntryOpensComposerWithTheStrings() {
        // Position 5 is the last entry, "Send us an e-mail".
        Intent composer = click(dashboard(), 5);
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("mailto", composer.getData().getScheme());
        // The address goes both into the mailto: data and into EXTRA_EMAIL.
        assertEquals(context.getString(R.string.Email29900_address), composer.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{context.getString(R.string.Email29900_address)}, composer.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(context.getString(R.string.Email29900_subject), composer.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context.getString(R.string.Email29900_text), composer.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screenEntriesStartTheirScreens() {
        Dashboard_000 dashboard = dashboard();
        for (int i = 0; i < Dashboard_000.SCREENS.length; i++) {
            // Each position i up to SCREENS.length - 1 must start SCREENS[i].
            assertEquals(Dashboard_000.SCREENS[i].getName(), click(dashboard, i).getComponent().getClassName());
        }
    }

    @Test
    public void screenShowsItsTitleAndGoesUpToTheDashboard() {
        Website700961 screen = Robolectric.buildActivity(Website700961.class).setup().get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Website 3", actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Selecting home must be consumed, start the dashboard with CLEAR_TOP and finish the
        // screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
