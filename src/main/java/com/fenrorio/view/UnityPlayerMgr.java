package com.fenrorio.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.WindowManager;

import com.fenrorio.log.FenroRioLog;
import com.unity3d.player.UnityPlayer;

/**
 * Owns the one UnityPlayer, kept for the process. Its view sits in a 1x1 window while the service
 * runs, which keeps Unity running; the avatar views show Unity's displays on their own surfaces.
 */
public final class UnityPlayerMgr {
    private static final String TAG = "UnityPlayerMgr";

    private static UnityPlayerMgr mInstance = null;

    private UnityPlayer mUnityPlayer = null;
    private WindowManager mWindowManager = null;
    private volatile int mPlayerState = 0;

    private UnityPlayerMgr() {
    }

    public static synchronized UnityPlayerMgr instance() {
        if (mInstance == null) {
            mInstance = new UnityPlayerMgr();
        }

        return mInstance;
    }

    /**
     * Creates the player once; a later call keeps it and takes the new context's window manager.
     * Returns -2 without a context and -5 when the player cannot be created.
     */
    public synchronized int initHolder(Context context) {
        if (context == null) {
            FenroRioLog.error(TAG, "initHolder failed, context is null");
            return -2;
        }

        if (mUnityPlayer == null) {
            try {
                mUnityPlayer = new UnityPlayer(context);
            } catch (Exception e) {
                FenroRioLog.error(TAG, "initHolder create unity player failed, e: %s", e);
                return -5;
            }
        }
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        FenroRioLog.info(TAG, "initHolder unity player: " + mUnityPlayer);
        return 0;
    }

    /**
     * Unity starts once a process and UnityMessageUtil keeps its ready flag, so the player stays
     * for the next initWithConfig; only the app's window manager is let go.
     */
    public synchronized void unInitHolder() {
        FenroRioLog.info(TAG, "unInitHolder");
        mWindowManager = null;
    }

    public synchronized void displayChanged(int displayIndex, Surface surface) {
        if (mUnityPlayer == null) {
            FenroRioLog.warn(TAG, "displayChanged index: %d, unity player is null", displayIndex);
            return;
        }

        mUnityPlayer.displayChanged(displayIndex, surface);
    }

    public synchronized void addControlView() {
        if (mUnityPlayer == null || mPlayerState == 1) {
            return;
        }

        try {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            mWindowManager.addView(mUnityPlayer, params);
        } catch (Exception e) {
            FenroRioLog.error(TAG, "addControlView failed, e: %s", e);
            return;
        }

        mUnityPlayer.resume();
        mPlayerState = 1;
        FenroRioLog.info(TAG, "addControlView, unity player is running");
    }

    public synchronized void removeControlView() {
        if (mUnityPlayer == null || mPlayerState != 1) {
            return;
        }

        mUnityPlayer.pause();
        try {
            mWindowManager.removeViewImmediate(mUnityPlayer);
        } catch (Exception e) {
            FenroRioLog.error(TAG, "removeControlView failed, e: %s", e);
        }
        mPlayerState = 0;
        FenroRioLog.info(TAG, "removeControlView");
    }

    public boolean getPlayerActive() {
        return mUnityPlayer != null;
    }

    /* 1 while the player runs in its window */
    public int getPlayerState() {
        return mPlayerState;
    }
}
