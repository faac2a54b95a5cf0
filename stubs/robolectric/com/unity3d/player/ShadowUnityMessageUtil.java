/*
 * Part of the Unity stand-in: on a device Unity provides UnityMessageUtil's two native methods.
 * Under Robolectric this shadow answers them from the game side, FenroRioGame.
 */
package com.unity3d.player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.fenrorio.utils.UnityMessageUtil", isInAndroidSdk = false)
public class ShadowUnityMessageUtil {
    @Implementation
    protected static int nativeCallUnitySync(String information) {
        return FenroRioGame.callSync(information);
    }

    @Implementation
    protected static String nativeSyncCallUnityJson(String information) {
        return FenroRioGame.callSyncJson(information);
    }
}
