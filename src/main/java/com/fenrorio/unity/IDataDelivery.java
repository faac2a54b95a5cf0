package com.fenrorio.unity;

import com.fenrorio.MTBFaceEmotion;

/**
 * Polled by UnityMessageUtil's timer: each pull returns what the app handed the role since the
 * last pull, once, or null.
 */
public interface IDataDelivery {
    MTBFaceEmotion pullEmotionData();

    String pullMusicBeatData();

    String pullMusicDanceData();
}
