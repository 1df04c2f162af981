package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics SDK (not served by any registry): the kit handed to Fabric.with();
 * setUserIdentifier() keeps the id that crash reports would carry. Plain stand-in; no service is
 * reached.
 */
public class Crashlytics extends Kit {

    private static String userIdentifier;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
