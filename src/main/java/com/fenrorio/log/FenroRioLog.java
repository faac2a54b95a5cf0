/*
 * Routes log lines from static level methods through one lazily created instance. Each line is
 * formatted only when arguments are given, written to android.util.Log at the matching priority,
 * and then passed to the callback set with setLogCallback, if one is set.
 */
package com.fenrorio.log;

import android.util.Log;

import com.fenrorio.IMTBLogCallback;

/**
 * Writes each line to android.util.Log and to the app's log callback, with its level.
 */
public final class FenroRioLog {
    /**
     * The same 0 to 4 numbering the callback receives.
     */
    private static final int kTrace = 0;
    private static final int kDebug = 1;
    private static final int kInfo = 2;
    private static final int kWarn = 3;
    private static final int kError = 4;

    private static FenroRioLog mInstance = null;
    /**
     * Volatile so a callback set on one thread is seen by logging threads.
     */
    private volatile IMTBLogCallback mLogCallback = null;

    private FenroRioLog() {
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized FenroRioLog instance() {
        if (mInstance == null) {
            mInstance = new FenroRioLog();
        }

        return mInstance;
    }

    public void setLogCallback(IMTBLogCallback logCallback) {
        mLogCallback = logCallback;
    }

    public static void trace(String tag, String message, Object... args) {
        instance().log(kTrace, tag, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        instance().log(kDebug, tag, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        instance().log(kInfo, tag, message, args);
    }

    public static void warn(String tag, String message, Object... args) {
        instance().log(kWarn, tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        instance().log(kError, tag, message, args);
    }

    private void log(int level, String tag, String message, Object[] args) {
        // Only a call with args is formatted, so a '%' in a plain message (model-file contents)
        // is printed as it is.
        String line = message;
        if (args != null && args.length > 0) {
            try {
                // A format that doesn't fit its args, such as "%d" with a String, throws, and the
                // raw message is kept.
                line = String.format(message, args);
            } catch (Exception e) {
                line = message;
            }
        }

        switch (level) {
            case kTrace:
                Log.v(tag, line);
                break;
            case kDebug:
                Log.d(tag, line);
                break;
            case kInfo:
                Log.i(tag, line);
                break;
            case kWarn:
                Log.w(tag, line);
                break;
            // Any level outside 0 to 3, including 4, logs as error.
            default:
                Log.e(tag, line);
                break;
        }

        // Read once into a local, so a concurrent change to null between the check and the call
        // cannot throw.
        IMTBLogCallback logCallback = mLogCallback;
        if (logCallback != null) {
            logCallback.onLog(level, tag, line);
        }
    }
}
