/*
 * Robolectric tests cover the three web screens, which share their behaviour: the title and first
 * page, how the WebViewClient routes links by scheme, the retry dialog after a load error, the
 * refresh spinner, back navigation, the page named in an intent extra, downloads, and geolocation
 * prompts. No real pages load; the tests read the shadow WebView's last loaded URL and call the
 * client and chrome callbacks directly. Started activities, toasts and dialogs are kept by
 * Robolectric across loop iterations, so the tests drain or reset them before each check. Apps
 * that handle an intent are faked by registering resolve entries or intent filters with the shadow
 * package manager.
 */
package com.mivorio.dev665279.app933710;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Every test loops over all three screens, so each must behave the same.
     */
    private static final Class<?>[] SCREENS = {Website700910.class, Website700932.class, Website700961.class};
    /**
     * This shadow records the activities the screens start.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Starts the screen the way the dashboard does, optionally with a NAVIGATION_PAGE extra. */
    private Activity start(Class<?> screen, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (page != null) intent.putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, page);
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        // Running tasks posted up to 100 ms ahead lets delayed startup work, such as the first
        // page load, happen before the test reads anything.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static String asset(Class<?> screen, String page) {
        return "file:///android_asset/" + screen.getSimpleName() + page;
    }

    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.handler";
        info.activityInfo.name = "org.example.handler.Main";
        // Once registered, the intent resolves to this made-up handler, so startActivity succeeds
        // even though checkActivities is on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Exactly one toast must have been shown since the last reset; the reset then starts the
        // next check from zero.
        assertEquals(1, ShadowToast.shownToastCount());
        ShadowToast.reset();
    }

    @Test
    public void opensWithTitleAndContentPage() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            String name = screen.getSimpleName();
            // The title resource is looked up by name, for example Website700910_activity_title;
            // if it is missing, getIdentifier gives 0 and getString then throws, failing the test.
            int title = activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            assertEquals(asset(screen, "/index.html"), loaded(activity));
            // open throws if the screen's asset folder has no index.html, which is why the test
            // declares throws Exception.
            activity.getAssets().open(name + "/index.html").close();
            // Its saved state holds the views' state as well as the page history.
            android.os.Bundle state = new android.os.Bundle();
            new android.app.Instrumentation().callActivityOnSaveInstanceState(activity, state);
            // android:viewHierarchyState is the key Activity stores its views' state under, so its
            // presence shows the view state was saved.
            assertTrue(state.containsKey("android:viewHierarchyState"));
        }
    }

    @Test
    public void linksAreRoutedByScheme() {
        // With this set, startActivity throws when nothing resolves the intent, so on the first
        // pass the screen must catch that and show its toast.
        app.checkActivities(true);
        // The tel link below is written as "+1 (555) 0100", encoded; the dial intent must carry
        // the bare "+15550100", so the screen strips the formatting.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+15550100", null));
        Intent[] handOffs = {dial, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:hello@example.com")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Park")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc"))};
        // links, handOffs and noApp are parallel: index i gives a link, the intent it must start,
        // and the toast shown when no app handles it.
        int[] noApp = {R.string.dialer_not_available, R.string.no_app_found_to_open_url, R.string.no_email_clients_configured,
                R.string.no_app_found_to_open_map_location, R.string.no_app_found_to_open_market_link,
                R.string.no_app_found_to_open_url};
        String[] links = {"tel:+1%20(555)%200100", "smsto:+15550100", "mailto:hello@example.com", "geo:0,0?q=Park",
                "market://details?id=x", "vnd.youtube:abc"};
        // Pass 0 runs with no handler installed; pass 1 registers one for every hand-off first.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) for (Intent intent : handOffs) resolvable(intent);
            for (Class<?> screen : SCREENS) {
                Activity activity = start(screen, null);
                WebView view = web(activity);
                WebViewClient client = shadowOf(view).getWebViewClient();
                while (app.getNextStartedActivity() != null) ;
                ShadowToast.reset();
                for (int i = 0; i < links.length; i++) {
                    // Every one of these links is handled by the screen, never loaded into the
                    // WebView.
                    assertTrue(client.shouldOverrideUrlLoading(view, links[i]));
                    Intent started = app.getNextStartedActivity();
                    if (pass == 0) {
                        assertNull(started);
                        assertToast(activity.getString(noApp[i]));
                    } else {
                        // filterEquals compares action, data, type and categories, not extras.
                        assertTrue(links[i], handOffs[i].filterEquals(started));
                    }
                }
                if (pass == 0) continue;
                // about:blank after a hand-off replays it; after a web page it reloads that page.
                assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550100"));
                // about:blank right after the tel hand-off replays it, so two dial intents are
                // queued, the original and the replay.
                assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
                assertTrue(dial.filterEquals(app.getNextStartedActivity()));
                assertTrue(dial.filterEquals(app.getNextStartedActivity()));
                for (String url : new String[]{"http://127.0.0.1/", asset(screen, "/about.html"), "https://127.0.0.1/a"}) {
                    // http, https and asset URLs return false, so the WebView loads them itself.
                    assertFalse(url, client.shouldOverrideUrlLoading(view, url));
                }
                assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
                // The client remembers the last URL it let through; about:blank now loads that
                // page again instead of replaying a hand-off.
                assertEquals("https://127.0.0.1/a", loaded(activity));
                // App links open the named screen with the page, or toast when there is none.
                assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Website700932/about.html"));
                Intent started = app.getNextStartedActivity();
                assertEquals(Website700932.class.getName(), started.getComponent().getClassName());
                assertEquals("/about.html", started.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));
                assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://NoSuchScreen"));
                assertNull(app.getNextStartedActivity());
                // An unknown screen starts nothing; the toast shows the whole link.
                assertToast(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"));
            }
        }
    }

    @Test
    public void loadErrorOfShownPageOffersRetry() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = web(activity);
            WebViewClient client = shadowOf(view).getWebViewClient();
            String page = asset(screen, "/index.html");
            // Starting the page marks it as the one being shown, which the error handler compares
            // against.
            client.onPageStarted(view, page, null);
            // An error for a resource inside the page leaves the page loaded and shows no dialog.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page + "/missing.png");
            assertEquals(page, loaded(activity));
            assertNull(ShadowDialog.getLatestDialog());

            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            // An error for the shown page itself replaces it with about:blank and offers a retry.
            assertEquals("about:blank", loaded(activity));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs the work the retry click posted, which reloads the page.
            shadowOf(getMainLooper()).idle();
            assertEquals(page, loaded(activity));
            // Without this reset, the next screen's check for no dialog would find this one.
            ShadowDialog.reset();
        }
    }

    @Test
    public void refreshSpinsAndReloadsAndBackWalksHistory() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = web(activity);
            WebViewClient client = shadowOf(view).getWebViewClient();
            android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            String about = asset(screen, "/about.html");
            client.onPageStarted(view, about, null);
            // While a page loads, the refresh item shows a ProgressBar as its action view; the
            // view is removed again when the page finishes.
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client.onPageFinished(view, about);
            assertNull(refresh.getActionView());
            view.loadUrl("about:blank");
            // Refresh reloads the last page the client saw finish, about.html, not about:blank,
            // which the test loaded straight into the view.
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(about, loaded(activity));

            shadowOf(view).pushEntryToHistory(asset(screen, "/index.html"));
            shadowOf(view).pushEntryToHistory(about);
            // Back must be sent as a down then an up event, since Activity handles the back key
            // when it is released.
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            activity.dispatchKeyEvent(back);
            activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
            // With two history entries, the first back goes back in the WebView and leaves the
            // screen open.
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            activity.dispatchKeyEvent(back);
            activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
            // After going back there is nothing left to go back to, so the second back finishes
            // the screen.
            assertTrue(activity.isFinishing());

            // Once the page's renderer is gone, back leaves the screen.
            Activity gone = start(screen, null);
            // A null detail is passed, so the handler must not need it.
            shadowOf(web(gone)).getWebViewClient().onRenderProcessGone(web(gone), null);
            gone.dispatchKeyEvent(back);
            gone.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
            assertTrue(gone.isFinishing());
        }
    }

    @Test
    public void navigationPageOpensFromAssetFolderOnly() {
        for (Class<?> screen : SCREENS) {
            assertEquals(asset(screen, "/about.html"), loaded(start(screen, "/about.html")));
        }
        for (String outside : new String[]{"/../Website700910/index.html", "x/index.html"}) {
            // A page that climbs out of the screen's folder with "..", or that does not start with
            // a slash, is ignored and the screen's own index.html loads instead.
            assertEquals(asset(Website700932.class, "/index.html"), loaded(start(Website700932.class, outside)));
        }
    }

    /** Installs an app whose activity accepts VIEW of http URLs, only with the MIME type if one is given. */
    private void viewer(String name, String type) throws Exception {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        // A filter with no type matches only intents that carry no type, and a typed filter
        // matches only that type, so each viewer accepts just one of the two intents below.
        IntentFilter filter = type == null ? new IntentFilter(Intent.ACTION_VIEW) : new IntentFilter(Intent.ACTION_VIEW, type);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity has to exist in the shadow package manager before a filter can be added to
        // it; otherwise that call throws.
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void downloadGoesToAppForTypeElseOpensExternally() throws Exception {
        app.checkActivities(true);
        String url = "http://127.0.0.1/file.pdf";
        Intent plain = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf");
        // Step 0 has no viewer and expects a toast; step 1 adds an untyped browser and expects the
        // plain intent; step 2 adds a PDF reader and expects the typed intent.
        Intent[] expected = {null, plain, typed};
        DownloadListener[] listeners = new DownloadListener[SCREENS.length];
        // All three screens stay alive, so each listener is tested after every install.
        for (int i = 0; i < SCREENS.length; i++) listeners[i] = shadowOf(web(start(SCREENS[i], null))).getDownloadListener();
        while (app.getNextStartedActivity() != null) ;
        for (int step = 0; step < expected.length; step++) {
            if (step == 1) viewer("browser", null);
            if (step == 2) viewer("reader", "application/pdf");
            for (DownloadListener listener : listeners) {
                ShadowToast.reset();
                // The download reports the PDF MIME type, which decides whether the typed intent
                // is used.
                listener.onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
                Intent started = app.getNextStartedActivity();
                if (expected[step] == null) {
                    assertNull(started);
                    assertToast(RuntimeEnvironment.getApplication().getString(R.string.no_app_found_to_open_url));
                } else {
                    assertTrue(String.valueOf(started), expected[step].filterEquals(started));
                }
            }
        }
    }

    @Test
    public void geolocationPromptIsDenied() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            final Object[] answer = new Object[2];
            shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://127.0.0.1",
                    (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; });
            assertEquals("https://127.0.0.1", answer[0]);
            assertEquals(false, answer[1]);
            // Denying the prompt must not also ask for a runtime location permission.
            assertNull(shadowOf(activity).getLastRequestedPermission());
        }
    }
}
