package com.melvodex.ultraconnect.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.melvodex.ultrasyncplus.R;

/**
 * Runtime permission helpers: asks for a permission (explaining why first when the system says
 * so), reads the result, and tells the user when the permission was denied.
 */
public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    private PermissionUtils() {
    }

    /**
     * Requests a permission. When the user already turned it down once, the rationale is shown
     * first and the request follows its OK button; cancelling the rationale finishes the activity
     * if finishActivity is set. The result arrives in the activity's onRequestPermissionsResult.
     */
    public static void requestPermission(final AppCompatActivity activity, final int requestCode,
                                         final String permission, final boolean finishActivity,
                                         String rationale, String title) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Trace.d(TAG, "requestPermission: showing rationale for " + permission);
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (finishActivity) {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        } else {
            Trace.d(TAG, "requestPermission: " + permission);
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * @return true when the permission is among the results and was granted
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        if (grantPermissions == null || grantResults == null) {
            return false;
        }
        for (int i = 0; i < grantPermissions.length && i < grantResults.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Tells the user that a permission was denied; finishes the activity on dismiss when asked
     * to.
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";
        private static final String ARGUMENT_MESSAGE = "message";
        private static final String ARGUMENT_TITLE = "title";

        private boolean mFinishActivity = false;

        public static PermissionDeniedDialog newInstance(boolean finishActivity, String message, String title) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);
            arguments.putString(ARGUMENT_MESSAGE, message);
            arguments.putString(ARGUMENT_TITLE, title);

            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            mFinishActivity = arguments.getBoolean(ARGUMENT_FINISH_ACTIVITY);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(arguments.getString(ARGUMENT_TITLE))
                    .setMessage(arguments.getString(ARGUMENT_MESSAGE))
                    .setPositiveButton(R.string.ok_button, null)
                    .create();
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mFinishActivity && getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
