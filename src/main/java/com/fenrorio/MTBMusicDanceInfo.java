/*
 * Carries base64 dance data; resetting stores MTBTrackEngineImpl's reset string in its place.
 */
package com.fenrorio;

import com.fenrorio.impl.MTBTrackEngineImpl;

public class MTBMusicDanceInfo {
    public String mMusicInfoBase64Str;

    public void resetMusicDanceInfo() {
        mMusicInfoBase64Str = MTBTrackEngineImpl.getResetString();
    }
}
