/*
 * Stand-in for the Unity player, which no package registry serves: a plain view that renders
 * nothing. It logs the surface Unity is given for each display, routes UnitySendMessage to the
 * game side (FenroRioGame), and tells the SDK that Unity is ready once it has been created, as
 * the real player does when its first scene has loaded.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.FrameLayout;

import com.fenrorio.utils.UnityMessageUtil;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        new Handler(Looper.getMainLooper()).post(UnityMessageUtil::onUnityReady);
    }

    public boolean displayChanged(int displayIndex, Surface surface) {
        UnityMessageUtil.onUnityLog(2, "unity display " + displayIndex + " surface: " + surface);
        return true;
    }

    public void resume() {
        UnityMessageUtil.onUnityLog(2, "unity player resume");
    }

    public void pause() {
        UnityMessageUtil.onUnityLog(2, "unity player pause");
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        if ("FenroRio".equals(gameObject) && "NativeCallUnity".equals(methodName)) {
            FenroRioGame.onNativeCallUnity(message);
        } else {
            UnityMessageUtil.onUnityLog(3, "unity has no " + gameObject + "." + methodName + ", message: " + message);
        }
    }
}
