/*
 * Static helpers that turn a URL or an address into an intent and start it, reporting failure
 * either as a false return or as a toast. openExternally() and sendEmail() share start(), which
 * handles contexts that are not activities and the case where no app can handle the intent.
 */
package com.mivorio.dev665279.app933710;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Builds and starts the intents that leave a web screen.
 */
final class IntentHelper {

    /** Extra with the page, starting with "/", that a web screen opens from its asset folder. */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev665279.app933710.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** The intent that opens a message composer; the screens pass only sms: and smsto: URIs. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens an in-app link mivorio://ActivityClassSimpleName[/page]: the named activity of this
     * package, with the path, if any, as the NAVIGATION_PAGE extra. Returns false when the link
     * names no activity of the app or the activity cannot be started.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String name = uri.getHost();
        // Rejecting dots keeps the name a simple class name directly in the app package, so a link
        // cannot reach a class in another package.
        if (name == null || name.isEmpty() || name.indexOf('.') >= 0) {
            return false;
        }
        try {
            Class<?> target = Class.forName(activity.getPackageName() + "." + name);
            if (!Activity.class.isAssignableFrom(target)) {
                return false;
            }
            Intent intent = new Intent(activity, target);
            String page = uri.getPath();
            // A path of just "/" has length 1 and adds no extra.
            if (page != null && page.length() > 1) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Opens the URL in another app, or toasts no_app_found_to_open_url when no app can. */
    static void openExternally(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!start(context, intent)) {
            Toast.makeText(context.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens an e-mail composer for the address with the subject and text filled in. */
    static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        // The address goes both into the mailto: URI, which selects the apps, and into EXTRA_EMAIL
        // as a one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (!start(context, intent)) {
            Toast.makeText(context.getApplicationContext(), R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, because there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
