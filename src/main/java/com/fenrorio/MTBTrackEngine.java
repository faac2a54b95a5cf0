/*
 * Declares the tracking engine: face shape preview and detection, face emotion tracking fed by PCM
 * audio or video frames, and music beat and dance tracking driven by play progress. Each start
 * method takes a handler that receives results, and each has a matching stop.
 */
package com.fenrorio;

public interface MTBTrackEngine {
    interface TrackFaceEmotionHandler {
        void onRecvTrackEmotionInfo(MTBFaceEmotion faceEmotion);
    }

    interface FaceShapePreviewDetectionHandler {
        void onPreviewDetectionResult(boolean isFaceShapeEnable);
    }

    interface TrackMusicBeatHandler {
        void onRecvTrackBetaInfo(MTBMusicBeatInfo beatInfo);
    }

    interface TrackMusicDanceHandler {
        void onRecvTrackDanceInfo(MTBMusicDanceInfo danceInfo);
    }

    int startFaceShapePreviewDetection(FaceShapePreviewDetectionHandler handler);

    int stopFaceShapePreviewDetection();

    int applyFaceShapePreviewDetection(FenroRioTypes.MTBFaceShapeData faceShapeData);

    /**
     * Returns its result directly, while preview detection reports through its handler.
     */
    MTBFaceShapeInfo detectFaceShapeFeature(FenroRioTypes.MTBFaceShapeData faceShapeData);

    /* trackMode 0: audio (lip sync), 1: video (face) */
    int startTrackFaceEmotion(int trackMode, TrackFaceEmotionHandler handler);

    int stopTrackFaceEmotion();

    int applyAudioPCMData(byte[] data, int channel, int sampleRate, int bitsPerSample, boolean active);

    int applyVideoData(FenroRioTypes.MTBVideoFrame videoFrame, boolean isHorizontalFlip, int rotation);

    int startTrackMusicBeat(String beatFilePath, TrackMusicBeatHandler handler);

    int stopTrackMusicBeat();

    int startTrackMusicDance(String dancePath, TrackMusicDanceHandler handler);

    int stopTrackMusicDance();

    int updateMusicPlayProgress(int playCurrentTimestamp, int playTotalTimestamp);
}
