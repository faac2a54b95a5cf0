/*
 * Carries a video frame with its horizontal-flip flag and rotation alongside the inherited
 * face-shape data; the constructor leaves the public frameTs at 0.
 */
package com.fenrorio.impl;

import com.fenrorio.FenroRioTypes;

public class MTBFaceShapeVideoData extends FenroRioTypes.MTBFaceShapeData {
    public FenroRioTypes.MTBVideoFrame videoFrame;
    public boolean isHorizontalFlip;
    public int rotation;

    public MTBFaceShapeVideoData(FenroRioTypes.MTBVideoFrame videoFrame, boolean isHorizontalFlip, int rotation) {
        this.videoFrame = videoFrame;
        this.isHorizontalFlip = isHorizontalFlip;
        this.rotation = rotation;
    }

    public long frameTs;
}
