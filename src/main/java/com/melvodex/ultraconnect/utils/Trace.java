package com.melvodex.ultraconnect.utils;

import android.util.Log;

/**
 * App-wide logger over android.util.Log. Debug and info output is written only while the debug
 * logging level is on (GlobalData.setOpenSesame switches it); warnings and errors are always
 * written.
 */
public class Trace {

    private static volatile boolean debugLogging = false;

    private Trace() {
    }

    /**
     * Turns debug and info output on or off.
     */
    public static void setDebugLoggingLevel(boolean enabled) {
        debugLogging = enabled;
    }

    public static void d(String tag, String msg) {
        if (debugLogging) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debugLogging) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
