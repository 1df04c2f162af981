/*
 * Shows a help-videos page bundled in the app's assets inside a WebView, with a close button and
 * back-key navigation through the WebView history. onCreate configures the WebView through
 * setupWebView, sets pageIdx, then calls loadPage. loadPage builds the asset URL with language and
 * device query parameters and loads it on the UI thread behind a busy dialog, which onPageFinished
 * dismisses. The WebViewClient intercepts link clicks and routes them through handleNavigation,
 * which keeps bundled wizard pages in the WebView and hands any other URL to an external app. Page
 * script reaches the activity through the object registered as ANDROID, which opens links or shows
 * an explanation dialog.
 */
package com.melvodex.ultraconnect.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.utils.AnimationUtils;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultraconnect.utils.Utility;
import com.melvodex.ultrasyncplus.R;

/**
 * Help Videos - WebView Activity
 */
public class HelpVideosActivity extends BaseActivity {
	private String TAG = HelpVideosActivity.class.getSimpleName();
	private GlobalData globalData = GlobalData.getGlobalData();
	/**
	 * Selects which asset page loadPage builds; only HELP_VIDEOS_PAGE produces a URL, and any
	 * other value leaves it empty.
	 */
	private int pageIdx;
	
	private ImageView mMenuClose;
	private WebView mWebView;
	private final int HELP_VIDEOS_PAGE = 99;

	/**
	 * Base of every bundled page URL; isBundledPage also compares link paths against this URI's
	 * path, "/android_asset/wizard/".
	 */
	private String htmlFilesUri  = "file:///android_asset/wizard/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);

        setContentView(R.layout.activity_camera_wizard);
        // mActivity is inherited; loadPage and the JavaScript bridge use it for UI-thread work and
        // dialogs, so it must be set before loadPage runs.
        mActivity = this;
        
        View menuBackButton = findViewById(R.id.menu_back);
        menuBackButton.setVisibility(View.INVISIBLE);
        mMenuClose = (ImageView) findViewById(R.id.menu_close);
        
        mWebView = (WebView)findViewById(R.id.webView);
        // Settings, the bridge and the client must be in place before the first load below, or the
        // first page would load without JavaScript or link interception.
        setupWebView();
        
        //Close button close the WebView and Activity.
        mMenuClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Blank the WebView before closing.
				mWebView.loadUrl("about:blank");
				finish();
			}
		});
        
        //Help videos page by default.
        pageIdx = HELP_VIDEOS_PAGE;
        // The page index must be set first, because loadPage reads pageIdx to choose the file.
        loadPage(NavigationDirection.FORWARD);
    }
    
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    private void loadPage(final NavigationDirection dir) {
		Trace.e(TAG, ">>>loadPage# page idx:" + pageIdx);
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shown before the load starts; onPageFinished in setupWebView dismisses it.
				Utility.getInstance().displayBusyDialog(mActivity);
				
				String url = "";
				switch (pageIdx) {
				case HELP_VIDEOS_PAGE:
					url = String.format(htmlFilesUri+"cw_%1$s.html", pageIdx);
					//Append language and device type(Android) to the page uri.
					url = url + "?lang=" + GlobalData.toLanguageTag(mActivity) + "&device=android";
					break;
				default://Do-nothing
					break;
				}
				
				//Load a blank page first, then the requested page after a short delay.
				mWebView.loadData("<html><head><title>BlankPage</title></head><body><p></p></body></html>", "text/html", "UTF-8");
				final String finalUrl = url;
				// The Handler is created inside this UI-thread runnable, so the requested page
				// loads on the main thread 100 ms after the blank page has been queued.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mWebView.loadUrl(finalUrl);
					}
				}, 100);
				
				// Any other direction value skips the animation.
				if (dir == NavigationDirection.FORWARD) {
					AnimationUtils.animateForward(mActivity, mWebView);
				}
				else if (dir == NavigationDirection.REVERSE) {
					AnimationUtils.animateReverse(mActivity, mWebView);
				}	
			}
		});
    }
    
    /**
     * Setup the web view.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
    	WebSettings settings = mWebView.getSettings();
		// Passing true also clears the cache files on disk, not just the in-memory cache.
		mWebView.clearCache(true);
    	settings.setJavaScriptEnabled(true);
    	settings.setDomStorageEnabled(true);
		// These two file-URL settings only exist from API 16, so older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		}

		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);	
		settings.setLoadWithOverviewMode(true);

		settings.setUseWideViewPort(false);
		settings.setAllowFileAccess(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
 
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		settings.setAllowContentAccess(true);
		
		//Java Interface 'ANDROID' that can be accessed in JS to call native methods.
		mWebView.addJavascriptInterface(new WebAppInterface(this), "ANDROID");
		mWebView.setVisibility(View.VISIBLE);
		
    	mWebView.setWebViewClient(new WebViewClient(){
			@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Trace.e(TAG, ">>shouldOverrideUrlLoading[LOLLIPOP] # URL: " + request.getUrl().toString());
		        handleNavigation(view, request.getUrl().toString());
		        // Returning true stops the WebView from loading the URL itself; handleNavigation
		        // decides whether it loads in place or externally. Both overloads are kept because
		        // newer platform versions call the request form and older ones the string form.
		        return true;
		    }
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Trace.e(TAG, ">>shouldOverrideUrlLoading # URL: " + url);
				handleNavigation(view, url);
				// tell WebView not to handle load for this url
				return true;
			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				Trace.i(TAG, ">>>onPageStarted # URL: " + url);
			}
			
            @Override
            public void onPageFinished(WebView webView, String url) {
				Trace.i(TAG, ">>>onPageFinished # URL: " + url);
            	// Dismisses the busy dialog shown by loadPage.
            	Utility.getInstance().dismissBusyDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Trace.e(TAG, ">>>onReceivedError # Error: " + description);
            }

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
				// Redirect to deprecated method
				onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Delegates to the default WebViewClient handling for certificate errors.
				super.onReceivedSslError(view, handler, error);
			}
    	});
    	
    	//Allow chrome debugging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This is a static, process-wide switch, so the flag from GlobalData applies to every
			// WebView in the app.
			WebView.setWebContentsDebuggingEnabled(GlobalData.getGlobalData().isWebviewInspect());
		}
    }

	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// startActivity throws ActivityNotFoundException when no app handles the URI;
		// handleNavigation catches it and only logs.
		startActivity(intent);
	}

	/**
	 * Bundled wizard pages stay in the WebView; any other link opens in an external app.
	 */
	private void handleNavigation(WebView view, String url) {
		if (isBundledPage(url)) {
			view.loadUrl(url);
			return;
		}
		try {
			openUrl(url);
		} catch (ActivityNotFoundException e) {
			Trace.e(TAG, ">>No activity to open URL: " + url);
		}
	}

	private boolean isBundledPage(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		// getPath excludes the query string, so "?lang=..." does not affect the prefix test;
		// rejecting any ".." stops a path that starts in the wizard folder from stepping out of
		// it.
		return "file".equalsIgnoreCase(uri.getScheme())
				&& path != null
				&& path.startsWith(Uri.parse(htmlFilesUri).getPath())
				&& !path.contains("..");
	}
    
    /**
     * Instantiate the Javascript interface to enable communication b/w javascript and android components.
     */
    private class WebAppInterface {
        private Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Open the homeowner help videos link.
         */
        @JavascriptInterface
        public void loadHomeownerHelpVideos() {
           // Runs on the bridge thread and starts the external viewer directly.
           openUrl(GlobalData.HOMEOWNER_HELP_VIDEOS_LINK);
        }

    	@JavascriptInterface
        public void displayDealerVideosExplDialog() {
        	// Bridge calls arrive off the UI thread, so the dialog is built and shown on it.
        	mActivity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
		        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
		    		dialogBuilder.setTitle(R.string.app_name);
		    		dialogBuilder.setMessage(getString(R.string.help_videos_explanation));
		    		// Not cancelable, so the dialog closes only through Continue or Cancel.
		    		dialogBuilder.setCancelable(false);
		    		dialogBuilder.setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				mActivity.runOnUiThread(new Runnable() {
		    					@Override
		    					public void run() {
		    						// Continue opens a fixed installation link in an external app.
		    						openUrl("http://www.vendor.example/installation/app");
		    					}
		    				});

		    			}
		    		});
		    		dialogBuilder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				dialog.cancel();
		    			}
		    		});

		    		AlertDialog alertDialog = dialogBuilder.create();
		            // Skips showing when the activity is already finishing, since a dialog cannot
		            // attach to a window that is being torn down.
		            if (!mActivity.isFinishing()) {
		                alertDialog.show();
		            }
        		}
        	});
    	}
    }
    
    /**
     * Chooses the transition animation that loadPage applies after it starts a load.
     */
    private enum NavigationDirection {
    	FORWARD,
    	REVERSE,
    }
}
