/*
 * Hosts a single WebView screen that loads a bundled asset page named in the launching intent, a
 * URL from a string resource, or state restored after recreation. Two inner clients drive it. The
 * chrome client answers storage quota and geolocation prompts, parking a pending geolocation
 * callback in the activity until onRequestPermissionsResult settles it. The view client routes
 * navigations by scheme to outside apps, tracks currentUrl and lastUrl, and replaces a failed main
 * page with a retry dialog. Lifecycle callbacks forward pause and resume to the WebView, toggle
 * cookie syncing and set the resumed flag that gates that dialog, while page callbacks drive the
 * refresh item's spinner.
 */
package com.mivorio.dev665279.app933710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Website700961 extends MivorioActivity {
  /**
   * -1 marks an id not yet resolved; onCreate fills it only while it still holds this value.
   */
  int activityId = -1;

  /**
   * Set to null by onDestroy and onRenderProcessGone, so every later use must check for null
   * first.
   */
  WebView webView;

  MenuItem refreshItem;

  private int lastRequestCode = -1;
  /**
   * URL of the last page that started loading, other than about:blank, so it still names a failed
   * page after the error handler swaps in the blank page.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; showRetryDialog shows nothing while false.
   */
  private boolean resumed;
  private boolean useAlternateUrlHandling = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; lets a menu created mid-load show the
   * spinner straight away.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  /**
   * Geolocation callback and origin held while a runtime permission request or rationale dialog is
   * pending; onRequestPermissionsResult answers and clears both.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  private static String[] locationPermissions = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Shared by every instance; isParentReachable asks it about the "material" theme.
   */
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

  /**
   * Calls a public no-argument WebView method by name through reflection and silently ignores a
   * missing method, access failures and exceptions the method throws. Returns at once when the
   * WebView is already gone.
   */
  private void callWebViewMethod(String methodName) {
    if (webView == null) {
      return;
    } else
    {
        try {
            final Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException ignored) {
            
        } catch (IllegalAccessException ignored) {
            
        } catch (InvocationTargetException ignored) {
            
		}
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website700961_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	// Resolves the id only once per instance, so a value set before onCreate is kept.
	if (activityId == -1) activityId = ActivityIdResolver.resolve(this);

    setToolbarTitle(R.string.Website700961_activity_title);

    // The cookie sync manager must exist before onPause and onResume call getInstance on it.
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new WebsiteChromeClient());
    // geolocationEnabled starts false and nothing here changes it, so this only applies if the
    // field is set before onCreate runs.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new WebsiteViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true); // accept cookies
    CookieManager.getInstance().setAcceptFileSchemeCookies(true); // allow local html/js content to store and retrieve cookies
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // One flag drives built-in zoom, zoom support, overview mode and wide viewport together; the
    // on-screen zoom buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Hands the download URL and its MIME type to any app that views that pair. When none
        // exists, it falls back to IntentHelper.openExternally with the bare URL.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri resourceUri = Uri.parse(url);
        intent.setDataAndType(resourceUri, mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openExternally(webView.getContext(), url);
        }
      }
    });

    String webPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      // The extra is read only when an intent exists; webPage may still end up null if the extra
      // is absent.
      webPage = intent.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
    }
    if (webPage != null && !webPage.equals("")) {
      String webpageWithPrefix = "file:///android_asset/Website700961" + webPage;
      webView.loadUrl(webpageWithPrefix);
    } else {
	  // Restore the state
	  if (savedInstanceState == null) {
	    // First launch without an asset extra: the start URL comes from a string resource. After
	    // recreation, restoreState reloads the saved history instead.
	    webView.loadUrl(getString(R.string.Website700961_webview_content));
	  } else {
	    webView.restoreState(savedInstanceState);
	  }
    }

    // Load the content ad into its layout
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Ad loading depends only on the layout lookup above and runs whichever page branch was taken.
    AdManager.loadContentAd(this, layout);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so updateRefreshIcon and onPageFinished can swap its action view later.
    refreshItem = menu.findItem(R.id.refresh);
    // A page may have started loading before the menu existed, so the spinner is applied here as
    // well.
    if (pageLoading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Loads the content ad into the same layout used in onCreate, once the delayed load is
    // signalled.
    AdManager.loadContentAd(this, layout);
  }

  @Override
  public void onDestroy() {
    if (webView != null) {
      // Destroyed before super.onDestroy and nulled, so later callbacks see null and skip the
      // WebView.
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks the WebView's own history and only reaches the activity when there is
    // nothing left to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          if (currentUrl != null) {
            // Reloads currentUrl rather than calling reload(), because after an error the WebView
            // shows about:blank while currentUrl still holds the failed page.
            webView.loadUrl(currentUrl);
          } else {
            webView.reload();
          }
        }
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pauses the WebView through reflection, so a missing method or a destroyed WebView is simply
    // skipped.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 1 matches the code passed to requestPermissions by the geolocation prompt; any
    // other result goes to the superclass.
    if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
      boolean allow = true;
      // Grants access only when every result is granted. An empty result array, as when the
      // request is interrupted, counts as a denial.
      if (grantResults.length > 0) {
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            break;
          }
        }
      } else {
        allow = false;
      }
      // Passes false for the retain argument, so the answer is not remembered and the page is
      // asked again next time.
      pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Mirrors onPause: resumes the WebView, restarts cookie syncing and sets the flag that lets
    // retry dialogs appear.
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (webView != null) {
	  // Stores the WebView history in the bundle that onCreate later hands to restoreState.
	  webView.saveState(outState);
	}
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  protected final void updateRefreshIcon() {
    // Replaces the refresh button with the refresh_action_view layout while a page loads;
    // onPageFinished puts the button back.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
    }
  }

  final class WebsiteChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page asked for, so an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
      // Settles the prompt at once when both location permissions are already granted or
      // geolocation is off. Otherwise it stores the callback and asks Android, showing a rationale
      // dialog first if the system wants one for either permission.
      if (geolocationEnabled) {
        int hasFineLocationPermission = ContextCompat.checkSelfPermission(Website700961.this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(Website700961.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if ((hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) && (hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
        } else {
          // Stored on the activity because the answer arrives later in onRequestPermissionsResult
          // or a dialog listener.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // Show dialog asking to confirm request to allow location permissions if necessary
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Website700961.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(Website700961.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Launch the permission request immediately
            ActivityCompat.requestPermissions(Website700961.this, locationPermissions, 1);
          } else {
            // Confirm with the user first
            String message = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK starts the same permission request as the direct path; the result comes
                    // back through onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Website700961.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel denies the pending origin without asking Android.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog with back or an outside tap is treated like Cancel.
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(Website700961.this);
            builder
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, dialogClickListener)
              .setNegativeButton(android.R.string.cancel, dialogClickListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
          }
        }
      } else {
        // Geolocation turned off for this screen, so every origin is refused.
        callback.invoke(origin, false, false);
      }
    }
  }

  final class WebsiteViewClient extends WebViewClient {
    /**
     * Last URL this client handled, recorded before external launches so the about:blank branch
     * can replay it.
     */
    String lastUrl = "";

    private void showRetryDialog(final WebView view, final String url) {
      // Acts only when the failing URL is the page that started loading; errors for other
      // resources on the page leave the page alone.
      if (currentUrl != null && currentUrl.equals(url)) {
        // Blanks the page to hide the error content. onPageStarted skips about:blank, so
        // currentUrl still names the failed page for Retry.
        view.loadUrl("about:blank");
        // No dialog while paused or finishing; the page is still blanked.
        if (resumed && !isFinishing()) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(Website700961.this);
          builder.setTitle("No Internet connection")
            .setMessage("Please check your connection and try again.")
            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                if (currentUrl != null) {
                  view.loadUrl(currentUrl);
                }
              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
              }
            });
          builder.create().show();
        }
      }
    }

    /**
     * Launches the intent built by IntentHelper.createIntent and reports success. Any failure
     * shows a generic toast and returns false.
     */
    private boolean startExternalIntent(Uri uri, String scheme) {
      boolean success = false;
      lastUrl = uri.toString();
      try {
        final Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        success = true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return success;
    }

    /**
     * Same pattern with an explicit action; an errorId of 0 suppresses the toast on failure.
     */
    private boolean startExternalIntent(String action, Uri uri, int errorId) {
      boolean success = false;
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        success = true;
      } catch (Exception e) {
        if (errorId != 0) {
          Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
        }
      }

      return success;
    }

    /**
     * Returns true when it consumed the navigation and false to let the WebView load it. Checks
     * run in a fixed order: app links, then fixed schemes, then the alternate mode, then the asset
     * path, about:blank and ordinary URLs.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // Utilizing the patterns in the URI shouldOverrideUrlLoading we identify certain actions as they occur
      // Redirects to function for processing and handle the action

      if (UriChecks.isAppLink(uri)) { // OPEN AN IN-APP LINK
        // Attempt to open the URL outside the WebView
        if (!IntentHelper.openAppLink(Website700961.this, uri)) {
          // Shown only when IntentHelper.openAppLink returns false; either way the WebView does
          // not load the link.
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) { // OPEN PHONE APP
        // Dial links go through UriChecks.normalizeTel before conversion and open the dialer with
        // ACTION_DIAL.
        startExternalIntent(Intent.ACTION_DIAL, IntentFactory.convert(UriChecks.normalizeTel(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if ((!useAlternateUrlHandling) && ("sms".equals(scheme) || "smsto".equals(scheme))) { // OPEN MESSAGE APP
        // sms and smsto are claimed here only outside the alternate mode; with it on, they fall
        // through to the alternate branch below.
        startExternalIntent(IntentFactory.convert(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) { // OPEN EMAIL APP
        startExternalIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) { // OPEN MAP APP
        startExternalIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) { // OPEN APP MARKET
        startExternalIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) { // OPEN YOUTUBE APP
        startExternalIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (useAlternateUrlHandling) {
        // Convert the URI and open it outside the WebView
        Uri fixedUri = null;
        String fixedUrl = null;
        try {
          // In the alternate mode, URLs that UriChecks.isHandledInternally accepts stay in the
          // WebView. Every other URL is converted and opened outside, and the navigation is always
          // consumed.
          boolean handledInternally = UriChecks.isHandledInternally(uri);
          if (handledInternally) {
            lastUrl = url;
            return false;
          }
          fixedUri = IntentFactory.toExternalUri(uri);
          fixedUrl = fixedUri.toString();
          try {
            IntentHelper.openExternally(view.getContext(), fixedUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = fixedUrl;
          return true;
        } catch (Exception e) {
          // Report the failure to open the URL
          if (UriChecks.isHandledInternally(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = url;
            return true;
          }
          if (fixedUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(fixedUri)), Toast.LENGTH_SHORT).show();
            lastUrl = fixedUrl;
            return true;
          }
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        }
      } else if ("file:///android_asset/webkit/".equals(url)) { // LET THE WEBVIEW LOAD ITS OWN ASSET PATH
        // This exact asset path is always left to the WebView.
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        // A blank page right after a special-scheme URL is treated as a side effect of that
        // launch. The earlier URL is handled again instead of loading the blank page; any other
        // lastUrl is simply reloaded.
        boolean isFakeRedirect = false;
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          String oldScheme = lastUri.getScheme();
          if ("mivorio".equals(oldScheme) ||
            "tel".equals(oldScheme) ||
            "mailto".equals(oldScheme) ||
            "geo".equals(oldScheme) ||
            "market".equals(oldScheme) ||
            "vnd.youtube".equals(oldScheme) ||
            "sms".equals(oldScheme) ||
            "smsto".equals(oldScheme)) {
            isFakeRedirect = true;
          }
        }
        if (isFakeRedirect) {
          // Handle the previous special URL again
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      } else { // Non-custom URL handling, so just return false and let WebView handle it
        // Ordinary URLs are recorded and loaded by the WebView.
        lastUrl = url;
        return false;
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Ends the loading state and restores the plain refresh button.
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
      }
      // Flushes cookies set during the page load to storage.
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        // Drops the back history once the blank placeholder loads, so the back key leaves the
        // activity instead of stepping into it.
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The blank placeholder is never recorded, so refresh and Retry keep targeting the real
      // page.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      updateRefreshIcon();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older error callback; passes the failing URL to the retry logic.
      showRetryDialog(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Newer error callback, reduced to the URL so both overloads share showRetryDialog.
      String failingUrl = request.getUrl().toString();
      showRetryDialog(view, failingUrl);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true keeps the app process alive after the renderer dies. webView becomes null
      // afterwards, which callWebViewMethod, refresh, back and onSaveInstanceState check for.
      if (webView != null) {
        // Drop the WebView whose renderer is gone
        webView.destroy();
        // Later calls that check webView for null become no-ops.
        webView = null;
      }
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Requests are not intercepted; every request gets the default behaviour.
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Newer overload; the request already carries a parsed Uri.
      Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Null or empty URLs are consumed so nothing loads, and lastUrl takes the same value.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      // Parses the string so both overloads share handleUrl.
      Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
    }
  }
}
