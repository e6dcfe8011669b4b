/*
 * Shows web content in a WebView and sends links the page should not load itself to other apps
 * through intents. onCreate sets up the WebView and loads a bundled asset page named by the
 * launching intent, else the saved state, else a URL from resources. UrlWebViewClient decides for
 * each navigation whether the WebView loads it or an intent handles it, keeps lastUrl so an
 * about:blank navigation can replay it, and offers a retry dialog when the main page fails.
 * WebChromeHandler parks a geolocation callback in fields until onRequestPermissionsResult or its
 * dialog answers it. The pause and resume handlers flip resumed, which decides whether the offline
 * dialog may appear, while pageLoading and refreshItem keep the toolbar spinner in step with page
 * loads.
 */
package com.mivorio.dev665279.app933710;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website700932 extends MivorioActivity
{
    private int unusedCode = -1;

    /**
     * -1 means not yet resolved; onCreate resolves it only while it still holds -1, so a value set
     * earlier is kept.
     */
    int activityId = -1;

    // Activity state
    private boolean pageLoading;
    /**
     * When false, every geolocation prompt is denied at once and onCreate never turns on WebView
     * geolocation.
     */
    private boolean geolocationEnabled;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled;
    /**
     * When true, links that match no dedicated scheme leave the WebView unless UriChecks reports
     * them as handled internally, and sms links skip their own branch and take that path too.
     */
    private boolean externalHandling;

    /**
     * Holds a pending geolocation request between the prompt and the permission answer;
     * onRequestPermissionsResult clears both fields after invoking the callback.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    /**
     * Last page started other than about:blank; refresh, retry and the main-page test in
     * showOfflineDialog all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the offline dialog is only built while it is true.
     */
    private boolean resumed;
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so each use checks it first.
     */
    MenuItem refreshItem;

    /**
     * Starts with zoom on and geolocation, external handling and loading off.
     */
    public Website700932()
    {
        pageLoading = false;
        externalHandling = false;
        geolocationEnabled = false;
        zoomEnabled = true;
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection; does
     * nothing when webView is null, and lookup or invocation failures are swallowed, so a missing
     * method is silently skipped.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    /*************************************************************************
     * private custom WebViewClient class to handle loading URLs
     *************************************************************************/

    final class UrlWebViewClient extends WebViewClient {

        /**
         * Most recent URL seen or handed to another app; the about:blank branch of
         * handleUrlLoading replays it.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so failed subresources
         * such as images never blank the page or raise a dialog.
         */
        private void showOfflineDialog(final WebView view, String failingUrl)
        {
            // Show retry dialog if this error is on the main page
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                // Clear current contents of web view to prevent lingering offline markers
                view.loadUrl("about:blank");

                // A dialog is only built while the activity is resumed and not finishing; a
                // failure while paused just leaves the blank page.
                if (resumed && !isFinishing())
                {
                    android.support.v7.app.AlertDialog.Builder offlineDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website700932.this);

                    offlineDialogBuilder.setTitle("No Internet connection");
                    offlineDialogBuilder.setMessage("Please check your connection and try again.");
                    offlineDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    offlineDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });

                    offlineDialogBuilder.create().show();
                }
            }
        }

        /**
         * Records the URL before trying so an about:blank navigation can relaunch it; any
         * exception from building or starting the intent becomes a toast and a false result, which
         * callers ignore.
         */
        private boolean startExternalActivity(Uri externalUri, String urlScheme)
        {
            lastUrl = externalUri.toString();

            try {
                Intent externalIntent = IntentHelper.createIntent(externalUri, urlScheme);
                startActivity(externalIntent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with an explicit action; a noAppMessage of 0 suppresses the toast on
         * failure.
         */
        private boolean launchIntent(String action, Uri uri, int noAppMessage)
        {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (noAppMessage != 0)
                {
                    Toast.makeText(getApplicationContext(), noAppMessage, Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and false to let the WebView load it. The
         * checks run in a fixed order: app links, then the dedicated schemes, then external
         * handling, then the asset base URL and about:blank, and finally the default that loads in
         * the WebView.
         */
        private boolean handleUrlLoading(WebView view, Uri url)
        {
            String scheme = url.getScheme();
            String urlString = url.toString();

            // Checked before any scheme test, so an app link never reaches the dial, mail or map
            // branches; it is consumed even when opening fails.
            if (UriChecks.isAppLink(url))
            {
                if (!IntentHelper.openAppLink(Website700932.this, url))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.describe(url)),
                            Toast.LENGTH_SHORT).show();
                }

                // Save reference to our last URL to support reloading on retry
                lastUrl = url.toString();

                // Event is consumed
                return true;
            }

            // Each dedicated scheme returns true whether or not an app was found; the toast from
            // launchIntent is the only sign of failure.
            if ("tel".equals(scheme))
            {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.convert(UriChecks.normalizeTel(url), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                startExternalActivity(IntentFactory.convert(url, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(url, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(url, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(url, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(url, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling)
            {
                // Internal URLs return false and load in the WebView; any other URL is converted
                // and opened outside, and a missing app costs only a toast. Any other exception
                // falls through to the report below.
                String extUrl = null;
                Uri extUri = null;
                try {
                    // Custom schemes are already handled.  Uris usually should already either be
                    // file or http scheme.
                    if (UriChecks.isHandledInternally(url))
                    {
                        // Internal link - let the web view load it
                        lastUrl = urlString;
                        return false;
                    }

                    extUri = IntentFactory.toExternalUri(url);
                    extUrl = extUri.toString();

                    try {
                        IntentHelper.openExternally(view.getContext(), extUrl);

                    } catch (ActivityNotFoundException anfe2) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    // Save reference to our external last URL to support reloading on retry
                    lastUrl = extUrl;

                    // Event is consumed
                    return true;
                } catch (Exception ex2)
                {
                    // ignore and report the failure below
                }

                // Internal link - handle by messaging user that it is inaccessible
                if (UriChecks.isHandledInternally(url))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.describe(url))),
                            Toast.LENGTH_SHORT).show();
                }
                else if (extUri != null)
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.describe(extUri)),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = extUrl;

                    // Event is consumed, can't launch either local or external app
                    return true;
                }
                else
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.describe(url)),
                            Toast.LENGTH_SHORT).show();
                }

                // Failed to handle - event is consumed
                lastUrl = urlString;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // If lastUrl had one of the handed-off schemes, it is dispatched again so the
                // intent relaunches; for example after a tel: link, an about:blank navigation
                // redials rather than loading the tel: address into the page. That recursion stops
                // after one level, because lastUri then never has the about:blank form. Any other
                // lastUrl is loaded as a web page.
                boolean pendingRedirect = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    pendingRedirect = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (pendingRedirect)
                {
                    handleUrlLoading(view, lastUri);
                }
                else
                {
                    // Redirect to web page
                    view.loadUrl(lastUrl);
                }

                // Event is always consumed
                return true;
            }

            // Save reference to our last URL to support reloading on retry
            lastUrl = urlString;

            // Not handled
            return false;
        }

        /**
         * String overload for older platforms; a null or empty URL is consumed and never loaded.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri currentUri = Uri.parse(url);
            return handleUrlLoading(view, currentUri);
        }

        /**
         * Request-based overload for API 24 and later; both overloads end in handleUrlLoading, so
         * routing rules live in one place.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        /**
         * Both error callbacks pass the failing URL to showOfflineDialog, which ignores anything
         * but the main page.
         */
        @Override
        public void onReceivedError (final WebView view, int errorCode, String description,
                                     String failingUrl)
        {
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError (final WebView view, WebResourceRequest request,
                                     WebResourceError error)
        {
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
        {
            // Excluding about:blank keeps currentUrl on the real page after showOfflineDialog
            // blanks the view.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            pageLoading = true;
            // Shows the spinner if the menu exists; onCreateOptionsMenu covers the case where the
            // menu comes later.
            animateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;

            if (refreshItem != null)
            {
                // Clearing the action view brings back the static refresh icon set in place by
                // animateRefreshItem.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Force cookie synchronization
            CookieSyncManager.getInstance().sync();

            // On about:blank, clear history
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            return super.shouldInterceptRequest(view, url);

        }

        /**
         * Destroys the WebView and drops the reference; returning true reports that the app
         * handled the lost renderer. Later handlers check webView for null before use.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

    /*************************************************************************
     * private custom WebChromeClient class to handle geolocation prompts
     * and database quota
     *************************************************************************/

    final class WebChromeHandler extends WebChromeClient {

        /**
         * Denies at once when geolocation is off and grants at once when both location permissions
         * are held. Otherwise the callback and origin are parked in fields and answered later by
         * onRequestPermissionsResult, or by this dialog's Cancel button or its cancel listener.
         * Every answer passes false for retain, so the WebView asks again next time.
         */
        public void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            // Check for fine or coarse location access in app before even trying to access it
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website700932.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website700932.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
                return;
            }


            // A second prompt before the first is answered overwrites the pending callback and
            // origin.
            geoCallback = callback;
            geoOrigin = origin;

            // The rationale dialog is shown only when the system reports that an explanation
            // should come first; OK then requests the permissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website700932.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website700932.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                String alertBody = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website700932.this, locationPermissions,
                                        LOCATION_PERMISSION_REQUEST);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Website700932.this)
                        .setMessage(alertBody)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener).create()
                        .show();
            }
            else
            {
                // Request required permissions
                ActivityCompat.requestPermissions(Website700932.this, locationPermissions,
                        LOCATION_PERMISSION_REQUEST);
            }
        }

        /**
         * Grants twice the estimate; for example an estimatedSize of 5 MB yields a quota of 10 MB,
         * whatever the current quota is.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Double the estimated size
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

    }

    // Request code for location permission requests
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    // Location permissions requested for geolocation
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    // Toolbar animation support
    protected final void animateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website700932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Permission handling support
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Geolocation support handles permission internally, other permission types hook this method too
        switch (requestCode) {
            // Granted only if every result is granted: for example {GRANTED, DENIED} gives false,
            // and an empty array, which Android returns when the request is interrupted, also
            // counts as denied. With no pending callback the result goes to the base class.
            case LOCATION_PERMISSION_REQUEST:
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = true;
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        // Consider an empty array as if denied
                        granted = false;
                    }

                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void onCreate(Bundle icicle)
    {
        // Call the base class to complete creation
        super.onCreate(icicle);

        // Resolved here rather than in the constructor because resolution receives the activity
        // itself.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website700932_activity_title);

        // The sync manager must exist before onPageFinished, onPause and onResume call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed content mode and third-party cookies are set only on Lollipop and later, where
        // these APIs are available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Set the zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that views the URL with its MIME type; if none exists,
        // the URL is opened externally instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openExternally(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent
                    .getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
        }

        String pageUrl = null;
        if (page != null && !page.equals("")) {
            pageUrl = "file:///android_asset/Website700932" + page;
            if (!isInsideAssetFolder(pageUrl)) {
                pageUrl = null;
            }
        }

        // Precedence is the intent's asset page, then the WebView state saved in the bundle, then
        // the URL from resources.
        if (pageUrl != null) {
            webView.loadUrl(pageUrl);
        } else {
            if (icicle != null) {
                // The WebView saves viewed pages as part of its bundle via
                // save and restore state
                webView.restoreState(icicle);
            } else {
                String url = getString(R.string.Website700932_webview_content);
                webView.loadUrl(url);
            }
        }

        // Configure advertising
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Accepts only file URLs whose path starts with this activity's asset folder, including the
     * trailing slash so a sibling folder with a longer name fails. Backslashes become slashes
     * before splitting, and any ".." segment rejects the URL; Android's getPath returns the
     * decoded path, so encoded dots are caught as well.
     */
    private static boolean isInsideAssetFolder(String url)
    {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null
                || !path.startsWith("/android_asset/Website700932/"))
        {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/"))
        {
            if ("..".equals(segment))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Configure advertising
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the ad setup from onCreate after the base class's delayed load.
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView's history, and only leaves the activity when there is
        // nothing to go back to or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // Pairs with restoreState in onCreate, which is used when no asset page is requested.
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so page callbacks can animate it; if a load is already running, the spinner is
        // applied right away.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
        {
            animateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // currentUrl is preferred because after an offline error the WebView holds
                    // about:blank, which reload would simply reload.
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** 
     * Called when the activity loses foreground state, is not user facing.  The
     * activity may be pickled to preserve its state and potentially destroyed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Pauses the WebView, stops cookie sync and clears resumed so no offline dialog opens
        // while the activity is in the background.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    /** 
     * Called when the activity starts interacting with the user.  This is an indication
     * that the activity became active and ready to receive input.  It is on top of an 
     * activity stack and visible to user.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Mirrors onPause: resumes the WebView and cookie sync and allows dialogs again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onDestroy()
    {
        // The WebView is destroyed before the base class tears down, and the field is nulled so
        // any late callback sees no WebView.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void onStop()
    {
        super.onStop();
    }

    public void onStart()
    {
        super.onStart();
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Parent class names come from a resource string array rather than from code.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
