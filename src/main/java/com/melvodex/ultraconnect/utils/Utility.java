/*
 * Keeps a single shared instance that screens and tasks use for UI work that may be requested from
 * any thread. Each public method wraps its work in a Runnable and hands it to runOnUiThread, which
 * runs it at once on the main thread or posts it there through mainHandler. The busyDialog field
 * is read and written only inside those Runnables, so it is only touched on the main thread, and
 * each new busy dialog first dismisses the previous one. Dialog methods check canShowDialog before
 * building anything, so a null, finishing or destroyed activity leads to a logged warning and
 * nothing shown. callJavaScript builds a javascript: URL with escaped, single-quoted arguments
 * wrapped in try/catch, and clearWebView tears a web view down.
 */
package com.melvodex.ultraconnect.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvodex.ultrasyncplus.R;

/**
 * UI helpers shared by the screens and tasks: one busy (progress) dialog at a time, alert dialogs
 * and calls into web view pages. Every method may be called from any thread; the UI work is
 * posted to the main thread.
 */
public class Utility {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static Utility instance;

    private String TAG = Utility.class.getSimpleName();

    /**
     * Bound to the main looper so that Runnables posted from background threads run on the UI
     * thread, in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The busy dialog currently shown, or null.
     */
    private ProgressDialog busyDialog;

    private Utility() {
    }

    /**
     * Synchronized so that two threads calling this for the first time at the same moment still
     * create only one instance.
     */
    public static synchronized Utility getInstance() {
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    ////////////////////////////////// Busy dialog //////////////////////////////////

    /**
     * Shows a cancelable busy dialog without text.
     */
    public void displayBusyDialog(Activity activity) {
        // All three public overloads funnel into the private four-argument version; without text
        // the dialog shows only the spinner, and it stays cancelable unless told otherwise.
        displayBusyDialog(activity, null, null, true);
    }

    public void displayBusyDialog(Activity activity, boolean cancelable) {
        displayBusyDialog(activity, null, null, cancelable);
    }

    public void displayBusyDialog(Activity activity, String title, String message) {
        displayBusyDialog(activity, title, message, true);
    }

    /**
     * Replaces any busy dialog still shown with a new one on the given activity.
     */
    private void displayBusyDialog(final Activity activity, final String title, final String message,
                                   final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old dialog is dismissed before the activity is checked, so even a call for a
                // gone activity clears any dialog still shown; at most one busy dialog exists at a
                // time.
                dismissBusy();
                if (!canShowDialog(activity)) {
                    return;
                }
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setIndeterminate(true);
                // A cancelable dialog can be closed with the back button, but a touch outside it
                // never closes it.
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);
                // TextUtils.isEmpty is true for both null and "", so either value leaves the title
                // or message unset.
                if (!TextUtils.isEmpty(title)) {
                    dialog.setTitle(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    dialog.setMessage(message);
                }
                dialog.show();
                // Stored after show so that dismissBusyDialog, or the next displayBusyDialog, can
                // find and close it.
                busyDialog = dialog;
            }
        });
    }

    public void dismissBusyDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissBusy();
            }
        });
    }

    /**
     * The field is cleared before dismissing, so a dismiss that throws still leaves no reference
     * behind; a dialog that is no longer showing is simply dropped.
     */
    private void dismissBusy() {
        ProgressDialog dialog = busyDialog;
        busyDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // The activity that owned the dialog is already gone.
                Trace.e(TAG, "dismissBusyDialog: " + e);
            }
        }
    }

    ////////////////////////////////// Alerts //////////////////////////////////

    /**
     * Shows a message with an OK button; with finishActivity the activity is finished when OK is
     * pressed.
     */
    public void showAlert(final Activity activity, final String message, final boolean finishActivity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canShowDialog(activity)) {
                    return;
                }
                // The builder's default leaves this dialog cancelable, so the back button closes
                // it without running onClick, and the activity is then not finished even when
                // finishActivity is true.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (finishActivity) {
                                    activity.finish();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public void showAlert(Activity activity, int messageResId, boolean finishActivity) {
        // The message is resolved on the caller's thread through activity.getString, so activity
        // must not be null here, unlike the String overload, where canShowDialog handles null.
        showAlert(activity, activity.getString(messageResId), finishActivity);
    }

    /**
     * Shows a message with one button that runs the given listener.
     */
    public void showAlert(Activity activity, String message, String positiveText,
                          DialogInterface.OnClickListener positiveListener) {
        // The title is the app name and only the positive button is shown; the negative and
        // neutral texts are passed as null.
        showAlert(activity, activity.getString(R.string.app_name), message, positiveText, positiveListener,
                null, null, null, null);
    }

    public void showAlert(Activity activity, String title, String message,
                          String positiveText, DialogInterface.OnClickListener positiveListener,
                          String negativeText, DialogInterface.OnClickListener negativeListener) {
        // The neutral button is left out by passing null text.
        showAlert(activity, title, message, positiveText, positiveListener, negativeText, negativeListener,
                null, null);
    }

    /**
     * Shows a dialog that can only be left through its buttons; a button whose text is null is
     * left out.
     */
    public void showAlert(final Activity activity, final String title, final String message,
                          final String positiveText, final DialogInterface.OnClickListener positiveListener,
                          final String negativeText, final DialogInterface.OnClickListener negativeListener,
                          final String neutralText, final DialogInterface.OnClickListener neutralListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canShowDialog(activity)) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false);
                // A button whose listener is null still closes the dialog when pressed, because
                // AlertDialog buttons dismiss by default.
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, positiveListener);
                }
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, negativeListener);
                }
                if (neutralText != null) {
                    builder.setNeutralButton(neutralText, neutralListener);
                }
                builder.show();
            }
        });
    }

    ////////////////////////////////// Web views //////////////////////////////////

    /**
     * Calls a JavaScript function of the page with string arguments, e.g.
     * callJavaScript(webView, "setSitesInfo", json) runs setSitesInfo('<json>').
     */
    public void callJavaScript(final WebView webView, String function, String... args) {
        // With no web view the call is dropped; nothing is queued for later.
        if (webView == null) {
            return;
        }
        // For example, callJavaScript(wv, "f", "a'b", null) builds
        // javascript:try{f('a\'b',null)}catch(error){console.error(error.message);}.
        StringBuilder call = new StringBuilder("javascript:try{").append(function).append("(");
        // The delimiter is empty before the first argument and a comma before every later one;
        // with no arguments the result is f().
        String delimiter = "";
        for (String arg : args) {
            call.append(delimiter);
            delimiter = ",";
            // A null argument becomes the JavaScript literal null, not the quoted string 'null'.
            if (arg == null) {
                call.append("null");
            } else {
                call.append("'").append(escapeJsString(arg)).append("'");
            }
        }
        // If the function is missing or throws, the error goes to the page's console instead of
        // escaping from the loaded URL.
        call.append(")}catch(error){console.error(error.message);}");

        final String url = call.toString();
        // Trace.i writes only while debug logging is on.
        Trace.i(TAG, "callJavaScript: call=" + url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadUrl runs inside the Runnable because WebView methods must be called on the
                // main thread.
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Stops the page, empties the web view and frees it; called when its screen is destroyed.
     */
    public void clearWebView(final WebView webView) {
        if (webView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading stops before the page is blanked, and the history is cleared after
                // about:blank so that the earlier page is not left in it.
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.removeAllViews();
                // The view is removed from its parent before destroy, because a WebView is
                // expected to be out of the view hierarchy when it is destroyed.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
            }
        });
    }

    ////////////////////////////////// Helpers //////////////////////////////////

    private static String escapeJsString(String value) {
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example, a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Returns false, with a warning logged, for a null, finishing or destroyed activity; callers
     * then show nothing.
     */
    private boolean canShowDialog(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Trace.w(TAG, "no dialog: the activity is gone");
            return false;
        }
        return true;
    }

    private void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs synchronously, so it is done before the caller returns;
        // from any other thread it runs later, when the main looper reaches it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
