/*
 * Carries base64 beat data; resetting stores MTBTrackEngineImpl's reset string instead.
 */
package com.fenrorio;

import com.fenrorio.impl.MTBTrackEngineImpl;

public class MTBMusicBeatInfo {
    public String mBeatInfoBase64Str;

    public void resetMusicBeatInfo() {
        mBeatInfoBase64Str = MTBTrackEngineImpl.getResetString();
    }
}
