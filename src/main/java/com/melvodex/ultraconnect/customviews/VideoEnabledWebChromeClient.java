package com.melvodex.ultraconnect.customviews;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.melvodex.ultraconnect.utils.Trace;

/**
 * WebChromeClient that lets HTML5 video in a page go full screen: the video view the WebView
 * hands over is laid over the whole activity window, and removed again when the page leaves full
 * screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    private final String TAG = VideoEnabledWebChromeClient.class.getSimpleName();

    private Context mContext;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    private int mOriginalSystemUiVisibility;

    public VideoEnabledWebChromeClient(Context context) {
        this.mContext = context;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Trace.d(TAG, ">>onShowCustomView");
        // Only an activity has a window to cover; a second request while one is shown is refused.
        if (!(mContext instanceof Activity) || mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        ViewGroup decorView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
        mCustomView = view;
        mCustomViewCallback = callback;
        mOriginalSystemUiVisibility = decorView.getSystemUiVisibility();
        decorView.addView(mCustomView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onHideCustomView() {
        Trace.d(TAG, ">>onHideCustomView");
        if (mCustomView == null)
            return;
        ViewGroup decorView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
        decorView.removeView(mCustomView);
        decorView.setSystemUiVisibility(mOriginalSystemUiVisibility);
        mCustomView = null;
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }
}
