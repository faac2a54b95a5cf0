package com.fenrorio;

/**
 * An avatar in Unity. The app hands it what its track handlers receive; the SDK passes it on to
 * Unity on its next tick.
 */
public interface MTBAvatarRole {
    /* the face shapes Unity reports by index, in this order */
    enum FaceShape {
        FACE_WIDTH,
        FACE_LENGTH,
        JAW_WIDTH,
        CHIN_LENGTH,
        EYE_SIZE,
        EYE_DISTANCE,
        NOSE_WIDTH,
        MOUTH_WIDTH
    }

    String getUid();

    int updateFaceEmotion(MTBFaceEmotion faceEmotion);

    int updateMusicBeatInfo(MTBMusicBeatInfo beatInfo);

    int updateMusicDanceInfo(MTBMusicDanceInfo danceInfo);
}
