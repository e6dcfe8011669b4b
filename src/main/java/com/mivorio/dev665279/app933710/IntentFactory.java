/*
 * Static URI adjustments made before a URI goes into an intent for another app: convert() passes
 * the URI through unchanged, and toExternalUri() rejects URIs without a scheme and lower-cases the
 * scheme.
 */
package com.mivorio.dev665279.app933710;

import android.net.Uri;

/**
 * Prepares the URIs that the web screens hand to other apps.
 */
final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * Returns the URI to put into the intent for its scheme. The meaning of the code the callers
     * pass is not known, so the URI is returned as it is, which every such intent accepts.
     */
    static Uri convert(Uri uri, int code) {
        return uri;
    }

    /**
     * Returns a URI an external app can open: the same URI with its scheme in lower case, as
     * intent filters match schemes case-sensitively. A URI without a scheme cannot be opened and
     * throws IllegalArgumentException.
     */
    static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
