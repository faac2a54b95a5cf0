package com.fenrorio;

/**
 * Receives every SDK, Venus and Unity log line. Levels: 0 trace, 1 debug, 2 info, 3 warn, 4 error.
 */
public interface IMTBLogCallback {
    void onLog(int level, String tag, String message);
}
