/*
 * Hosts a WebView screen that opens one of three start pages: a bundled asset page named by the
 * launching intent, a restored saved state, or a configured start URL. All navigation goes through
 * UrlWebViewClient. It tracks currentUrl and lastUrl, hands tel, sms, mailto, geo, market and
 * vnd.youtube links to other apps, and shows a retry dialog when the displayed page fails. The
 * shared loading flag and refreshItem drive the toolbar refresh spinner. GeoChromeClient answers
 * site location prompts and parks the pending callback and origin in fields until
 * onRequestPermissionsResult resolves them under request code 1. Lifecycle methods pause, resume,
 * save and destroy the WebView and cookie syncing alongside the activity.
 */
package com.mivorio.dev665279.app933710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

public class Website700910 extends MivorioActivity {
	/**
	 * Assigned in onCreate and set to null in onDestroy or when the render process is gone, so
	 * later uses check for null first.
	 */
	WebView webView;
	/**
	 * Only set once onCreateOptionsMenu runs; until then startRefreshAnimation and onPageFinished
	 * leave the menu alone.
	 */
	MenuItem refreshItem;
	/**
	 * The last non-blank URL a page started loading; refresh and the error dialog's Retry reload
	 * it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showErrorDialog only builds a dialog while this is set.
	 */
	private boolean resumed;
	private int pendingRequest = -1;
	/**
	 * When true, sms and smsto links skip launchIntentForUri and fall into the external-handler
	 * branch, as does any other scheme not matched earlier in handleUrlOverride.
	 */
	private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can restart the
     * spinner.
     */
    private boolean loading = false;
	int activityId = -1;
	/**
	 * Drives both the WebView geolocation setting in onCreate and whether GeoChromeClient can
	 * grant a prompt at all.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds all four zoom-related settings in onCreate and the light-weight overview/wide-viewport
	 * settings.
	 */
	private boolean zoomEnabled = true;
    /**
     * Pending location prompt, held while the permission request or rationale dialog is open and
     * cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance for isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    // Invokes a no-argument WebView method by name through reflection
    private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod only finds public no-argument methods; any lookup or invocation
				// failure is swallowed, so nothing is called in that case.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { }
		}  
	}
	
	protected final void startRefreshAnimation() {
		if ( refreshItem != null) {
			// Swaps the refresh icon for a progress layout; onPageFinished restores the icon by
			// setting the action view back to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
	}
	
	final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL loaded or handed off to another app, starting empty; handleUrlOverride replays
		 * it when the WebView is sent to about:blank.
		 */
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// showErrorDialog loads about:blank, so skipping it keeps currentUrl on the failed
			// page for Retry and refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

            loading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

			// Flushes cookies gathered during the load to persistent storage.
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank")) {
				// Clearing history after the blank placeholder makes canGoBack false, so the Back
				// key then leaves the activity rather than stepping through pages.
				view.clearHistory();
			}
		}
		
		/**
		 * Records uri in lastUrl before trying, so a later about:blank can replay the hand-off;
		 * any exception is caught, and a toast appears only for a nonzero errorStringId.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int errorStringId) {
			lastUrl = uri.toString();
           
			boolean launched = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				launched = true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			return launched;
		}

		/**
		 * Like launchIntent, but IntentHelper builds the intent from the scheme, and failure
		 * always shows the generic no-app toast.
		 */
		private boolean launchIntentForUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();

			boolean launched = false;
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				launched = true;
			} catch (Exception e) {
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
			}
			return launched;
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load. App
		 * links are checked first, then fixed schemes, then the external handler, then the
		 * blank-page cases.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// True is returned even when opening fails, so the WebView never tries to render the
			// app link itself; the toast reports the failure.
			if (UriChecks.isAppLink(uri)) {
				boolean launched = IntentHelper.openAppLink(Website700910.this, uri);

				if (!launched) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				
				lastUrl = uri.toString();
                return true;
			}
						
			// Hand special schemes over to external apps
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in without placing a call;
				// the launch result is ignored and true is returned either way.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.convert(UriChecks.normalizeTel(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.convert(uri, 5432), scheme);
                return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				Uri encodedUri = null;
				String encodedUrl = null;

				try {
					if (UriChecks.isHandledInternally(uri)) {
						lastUrl = url;
						return false;
					}
					
					encodedUri = IntentFactory.toExternalUri(uri);
					encodedUrl = encodedUri.toString();
					
					try {
						IntentHelper.openExternally(view.getContext(), encodedUrl);
						lastUrl = encodedUrl;
                        return true;
					} catch (ActivityNotFoundException anfe) {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = encodedUrl;
                        return true;
					}
				} catch (Exception e) {
					if (UriChecks.isHandledInternally(uri)) {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.describe(uri))), Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = url;
                        return true;
					} else if (encodedUri != null) {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(encodedUri)), Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = encodedUrl;
                        return true;
					} else {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = url;
                        return true;
					}
				}
			}
			
			//If the Url was about:blank then we didn't launch anything
			// so load the last page (or an intent for it)
			if ("file:///android_asset/webkit/".equals(url)) {
				// Returned false without touching lastUrl, so the WebView loads this asset URL and
				// any earlier lastUrl is kept.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri last = Uri.parse(lastUrl);
				boolean loadLatestIntent = false;
				
				if (last != null) {
					String lastScheme = last.getScheme();					
					loadLatestIntent = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
				}
				
				if (loadLatestIntent) {
					handleUrlOverride(view, last);
				} else {
					view.loadUrl(lastUrl);
				}
               
				return true;
			} else {
				// Ordinary links are remembered and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed by returning true, so the WebView loads nothing;
			// lastUrl still takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrlOverride(view, Uri.parse(url));
			}
		}

        /**
         * API 24 and later pass the request's URI straight in; both overloads share
         * handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, WebResourceError error) {
            // Both error overloads pass the failing URL on; showErrorDialog ignores any failure
            // whose URL differs from currentUrl, such as a broken image on the page.
            showErrorDialog(view, request.getUrl().toString());
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
		}
		
		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// The dead WebView is destroyed and the field cleared so later handlers skip it;
			// returning true reports the crash as handled so the app process is kept.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			return;	
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

        private void showErrorDialog(final WebView view, final String url) {
            // Only a failure of the page itself replaces it with about:blank; the dialog also
            // needs the activity resumed and not finishing.
            if (currentUrl != null) {
                if (currentUrl.equals(url)) {
                    view.loadUrl("about:blank");

                    if (resumed && !isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website700910.this);

                        dialogBuilder.setTitle("No Internet connection");
                        dialogBuilder.setMessage("Please check your connection and try again.");
                        dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    // currentUrl still holds the failed page because onPageStarted
                                    // skips about:blank, so Retry reloads the right address.
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialogBuilder.create().show();
                    }
                }
            }
        }
	}
	
	final class GeoChromeClient extends WebChromeClient {
	   
	   @Override
       public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
		   // Grants twice the site's estimate; for example, a 5 MB estimate yields a 10 MB quota.
		   quotaUpdater.updateQuota(estimatedSize * 2);
       }
	   
	   @Override
	   public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	       // With geolocation off, every prompt is denied at once; with both permissions already
	       // granted, it is allowed without asking. The last invoke argument false means the
	       // answer is not remembered.
	       if (geolocationEnabled) {
               // Check for permissions
               if (android.support.v4.content.ContextCompat.checkSelfPermission(Website700910.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                       || android.support.v4.content.ContextCompat.checkSelfPermission(Website700910.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                   // Stored so the permission result or the dialog can answer later; a second
                   // prompt before the first is answered replaces it.
                   geoCallback = callback;
                   geoOrigin = origin;

                   // With no rationale needed, the system request goes out at once; otherwise an
                   // explanation dialog comes first, and OK then requests while Cancel, Back or
                   // tapping outside denies.
                   if (!ActivityCompat.shouldShowRequestPermissionRationale(Website700910.this, Manifest.permission.ACCESS_FINE_LOCATION)
                           && !ActivityCompat.shouldShowRequestPermissionRationale(Website700910.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                       ActivityCompat.requestPermissions(Website700910.this, locationPermissions, 1);
                   } else {
                       String msg = getString(R.string.location_permission_request);

                       DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               switch (whichButton) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                       ActivityCompat.requestPermissions(Website700910.this, locationPermissions, 1);
                                       break;

                                   case DialogInterface.BUTTON_NEGATIVE:
                                       geoCallback.invoke(geoOrigin, false, false);
                                       break;
                               }
                           }
                       };

                       DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                           public void onCancel(DialogInterface dialog) {
                               geoCallback.invoke(geoOrigin, false, false);
                           }
                       };

                       new android.support.v7.app.AlertDialog.Builder(Website700910.this)
                               .setMessage(msg)
                               .setPositiveButton(android.R.string.ok, clickListener)
                               .setNegativeButton(android.R.string.cancel, clickListener)
                               .setOnCancelListener(cancelListener)
                               .create().show();
                   }
               } else {
                   callback.invoke(origin, true, false);
               }
	       } else {
	           callback.invoke(origin, false, false);
	       }
	    }
	}
	
	@Override
	public void onBackPressed() {
        // Back with WebView history is consumed earlier in onKeyDown, so this is reached only when
        // there is nothing to go back to.
        super.onBackPressed();
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
    @Override
    public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent is reachable for the "material" theme.
		return (themeChecker.isReachable(this, "material"));
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website700910_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // activityId is resolved only once, while it still holds its -1 default.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

		setToolbarTitle(R.string.Website700910_activity_title);
		
		// The instance must exist before onPageFinished, onPause and onResume call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Storage path built from the package name, for example /data/data/<package>/databases/.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		
		// Mixed-content mode and third-party cookies exist only from API 21, hence the version
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		 
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom follows zoomEnabled, but the on-screen buttons stay hidden, leaving pinch
		// gestures.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		 
		 // A download is handed to an app that views its URL with the given MIME type; if none
		 // matches, the plain URL is opened externally instead.
		 webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					IntentHelper.openExternally(webView.getContext(), url);
				}
			}	 
		 }); 
		 
		String assetName = "";
		Intent callingIntent = getIntent();
		 
		if (callingIntent != null) {
			assetName = callingIntent.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
		}

        String uri;

		if (assetName != null && !(assetName.equals(""))) {
			uri = "file:///android_asset/Website700910" + assetName;
            webView.loadUrl(uri);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			uri = getString(R.string.Website700910_webview_content);
            webView.loadUrl(uri);
		} 
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same layout.
		AdManager.loadContentAd(this, contentLayout);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can swap its view; if a page is already loading, the spinner
		// starts now.
		refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Loading currentUrl rather than reload() matters after an error, when the WebView shows
        // about:blank; reload() is the fallback only when no page has started yet.
        if (item.getItemId() == R.id.refresh) {

            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks WebView history first and falls to the default handling only when there is
	    // none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
    public void onStop() {
       super.onStop();
    }
	
	@Override
    public void onDestroy() {
       // Destroyed before super and set to null so any late callback sees no WebView.
       if (webView != null) {
           webView.destroy();
           webView = null;
       }
       super.onDestroy();
    }
	
	@Override
    public void onPause() {
	   super.onPause();
	   
	   // Pauses the WebView and cookie syncing; clearing resumed stops error dialogs while the
	   // screen is not in front.
	   callWebViewMethod("onPause");
	   CookieSyncManager.getInstance().stopSync();
	   
	   resumed = false;
    }

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: resumes the WebView and cookie syncing and re-enables error dialogs.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here. Access is allowed only if
        // there is at least one result and every result is granted; an empty array denies. The
        // pending pair is then cleared.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = false;

            if (grantResults.length > 0) {
                allow = true;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView's back/forward history into the bundle, which onCreate restores
			// when no asset page was requested.
			webView.saveState(outState);
		}
    }
}
