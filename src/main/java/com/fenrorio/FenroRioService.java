/*
 * Declares the service API: lifecycle with init, unInit, state and observers, creation and
 * destruction of avatar views and roles, the track engine, and a frame-rate level.
 */
package com.fenrorio;

import android.content.Context;

public interface FenroRioService {
    String getFenroRioVersion();

    int initWithConfig(MTBServiceConfig config);

    int unInit();

    int addFenroRioObserver(MTBServiceEventHandler fenroRioServiceEventHandler);

    int removeFenroRioObserver(MTBServiceEventHandler fenroRioServiceEventHandler);

    int getFenroRioServiceState();

    MTBAvatarView createAvatarView(Context context);

    int destroyAvatarView(MTBAvatarView mtbAvatarView);

    MTBAvatarRole createAvatarRole(String modelPath, String uid);

    int destroyAvatarRole(MTBAvatarRole mtbAvatarRole);

    MTBTrackEngine getTrackEngine();

    /* 0: 25 fps, 1: 20 fps, 2: 15 fps */
    int setQualityLevel(int level);
}
