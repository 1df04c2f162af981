package com.melvodex.ultraconnect.utils;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Page transitions for the wizard web views: the new page slides in from the right when moving
 * forward and from the left when going back.
 */
public class AnimationUtils {

    private AnimationUtils() {
    }

    public static void animateForward(Activity activity, View view) {
        slideIn(activity, view, 1.0f);
    }

    public static void animateReverse(Activity activity, View view) {
        slideIn(activity, view, -1.0f);
    }

    /**
     * @param fromXDelta start position as a fraction of the view's width (1 = right, -1 = left)
     */
    private static void slideIn(Activity activity, View view, float fromXDelta) {
        if (activity == null || view == null) {
            return;
        }
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(activity.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        view.startAnimation(animation);
    }
}
