/*
 * Helpers that decide how a web screen treats a URI it is asked to load and that turn a URI into
 * short display text. The methods are independent and keep no state, so they can be called in any
 * order. isAppLink and isHandledInternally sort a URI by its scheme, normalizeTel rebuilds a tel:
 * URI and describe and formatForDisplay produce toast text.
 */
package com.mivorio.dev665279.app933710;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display helpers for the URIs a web screen is asked to load.
 */
final class UriChecks {

    private UriChecks() {
    }

    /** In-app links have the scheme "mivorio", e.g. mivorio://Website700932/index.html. */
    static boolean isAppLink(Uri uri) {
        // The scheme match is exact and case-sensitive, and a URI with no scheme returns false.
        return "mivorio".equals(uri.getScheme());
    }

    /** Text for the %s of failed_to_open_url. */
    static String describe(Uri uri) {
        return uri.toString();
    }

    /** Shortens a described web URI so it fits in a toast. */
    static String formatForDisplay(String text) {
        // Text over 60 characters keeps its first 57 and gains "...", so the result is exactly 60
        // characters long. For example, a 75-character URL becomes 57 characters plus "...".
        return text.length() > 60 ? text.substring(0, 57) + "..." : text;
    }

    /** Returns the tel: URI with separators such as spaces, dashes and brackets removed. */
    static Uri normalizeTel(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // A URI with no scheme-specific part yields an empty number rather than null. The rebuilt
        // URI always has the tel scheme and no fragment.
        return Uri.fromParts("tel", number == null ? "" : PhoneNumberUtils.stripSeparators(number), null);
    }

    /** True for the URIs the WebView loads itself: http, https, file and about. */
    static boolean isHandledInternally(Uri uri) {
        String scheme = uri.getScheme();
        // The comparison ignores case, so "HTTPS" also counts. A relative URI has a null scheme
        // and is never handled internally.
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("about"));
    }
}
