/*
 * Connects callers to face, lip-sync and face-shape tracking wrappers and to Unity messaging,
 * turning tracking output into MTBFaceEmotion or MTBFaceShapeInfo results for registered handlers.
 * initVenusWrapper must run before tracking: the start methods set up a wrapper and store a
 * handler, the apply methods feed it frames or PCM audio, and the stop methods clear the handler
 * and uninit the wrappers. Video results come back through the two callback fields, which read the
 * handlers under the same locks the start and stop methods use. Music beat and dance tracking go
 * through synchronous Unity calls. The play-progress fields keep a playback clock that runs on
 * between progress updates.
 */
package com.fenrorio.impl;

import android.util.Base64;

import com.fenrorio.MTBFaceEmotion;
import com.fenrorio.MTBFaceShapeInfo;
import com.fenrorio.MTBTrackEngine;
import com.fenrorio.FenroRioTypes;
import com.fenrorio.bean.MTBResponse;
import com.fenrorio.facesync.FaceShapeWrapper;
import com.fenrorio.facesync.FaceSyncWrapper;
import com.fenrorio.facesync.MTBAvatarFeatureMapping;
import com.fenrorio.facesync.MTBFaceShapeInfoImpl;
import com.fenrorio.lipsync.LipSyncWrapper;
import com.fenrorio.log.FenroRioLog;
import com.fenrorio.unity.ITrackEngineDelegate;
import com.fenrorio.utils.FileUtil;
import com.fenrorio.utils.UnityMessageUtil;
import com.venus.Venus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 追踪Track实现类
 */
public class MTBTrackEngineImpl implements MTBTrackEngine, ITrackEngineDelegate {

    /**
     * Log tag passed to every FenroRioLog call in this class.
     */
    private final String TAG = "MTBTrackEngineImpl";
    /**
     * Guards mEmotionHandler; every read and write of it, including the delivery in the face-sync
     * callback and in applyAudioPCMData, holds this lock.
     */
    private final Object mEmotionLock = new Object();
    private MTBTrackEngine.TrackFaceEmotionHandler mEmotionHandler = null;

    /**
     * Guarded by the instance monitor (synchronized on this), not by mEmotionLock.
     */
    private MTBTrackEngine.FaceShapePreviewDetectionHandler mFaceShapePreviewDetectionHandler = null;

    /* 0: audio (lip sync), 1: face (video) */
    private int mTrackMode = 1;
    /**
     * Attached to mFaceSyncWrapper in startTrackFaceEmotion mode 1; copies blend shapes, head and
     * neck pose and both timestamps into a new emotion and forwards it only if isValidEmotion
     * accepts it.
     */
    private final FaceSyncWrapper.IMTBAvatarDataCallback mAvatarDataCallback = new FaceSyncWrapper.IMTBAvatarDataCallback() {
        @Override
        public void onMTBAvatarData(long frameTs, long venusTs, Venus.VN_AvatarData avatarData) {
            synchronized (mEmotionLock) {
                if (mEmotionHandler != null && avatarData != null) {
                    MTBFaceEmotion faceEmotion = new MTBFaceEmotion();
                    faceEmotion.mBs53Data = avatarData.blendShapes;
                    faceEmotion.mHeadPose = avatarData.headPose;
                    faceEmotion.mFrameTs = frameTs;
                    faceEmotion.mVenusTs = venusTs;
                    faceEmotion.mNeckPose = avatarData.neckPose;
                    if (isValidEmotion(faceEmotion)) {
                        mEmotionHandler.onRecvTrackEmotionInfo(faceEmotion);
                    }
                }
            }
        }
    };

    /**
     * Attached to mFaceShapeWrapper by startFaceShapePreviewDetection; for each frame it reports
     * only whether checkFaceShapeAvatarEnable passes, not the shape data itself.
     */
    private final FaceSyncWrapper.IMTBAvatarDataCallback mFaceShapeAvatarDataCallback = new FaceSyncWrapper.IMTBAvatarDataCallback() {
        @Override
        public void onMTBAvatarData(long frameTs, long venusTs, Venus.VN_AvatarData avatarData) {
            synchronized (MTBTrackEngineImpl.this) {
                if (mFaceShapePreviewDetectionHandler != null) {
                    // Frames with no avatar data or no face shapes produce no callback, so the
                    // handler hears nothing for them rather than a false result.
                    if (avatarData == null || avatarData.faceShapes == null) {
                        return;
                    }
                    mFaceShapePreviewDetectionHandler.onPreviewDetectionResult(MTBAvatarFeatureMapping.checkFaceShapeAvatarEnable(avatarData));
                }
            }
        }
    };

    private LipSyncWrapper mLipSyncWrapper = null;
    private FaceSyncWrapper mFaceSyncWrapper = null;
    private FaceShapeWrapper mFaceShapeWrapper = null;

    /**
     * Registers itself with UnityMessageUtil as the track callback, so the instance receives calls
     * from that side as soon as it is built.
     */
    MTBTrackEngineImpl() {
        UnityMessageUtil.instance().setTrackCallback(this);
    }

    /**
     * One shared single-element buffer, exposed by getResetBuffer; its Base64 form is computed
     * once when the class loads.
     */
    private final static byte[] mResetBuffer = new byte[1];

    public static byte[] getResetBuffer() {
        return mResetBuffer;
    }

    private final static String mResetBase64String = Base64.encodeToString(mResetBuffer, Base64.NO_WRAP);

    public static String getResetString() {
        return mResetBase64String;
    }

    /**
     * Must run before the start and apply methods; each call replaces all three wrappers with new,
     * uninitialized instances.
     */
    public void initVenusWrapper() {
        mLipSyncWrapper = new LipSyncWrapper();
        mFaceSyncWrapper = new FaceSyncWrapper();
        mFaceShapeWrapper = new FaceShapeWrapper();
    }

    /**
     * After this, applyAudioPCMData, applyVideoData and applyFaceShapePreviewDetection return -6
     * until initVenusWrapper runs again.
     */
    public void unInitVenusWrapper() {
        mLipSyncWrapper = null;
        mFaceSyncWrapper = null;
        mFaceShapeWrapper = null;
    }

    /**
     * Returns true for a reset emotion regardless of its blend shapes; otherwise at least one
     * blend-shape value must be 3 or more. For example, values {0, 1, 2} give false, {0, 3, 1}
     * gives true, and a null array or null emotion gives false.
     */
    public static boolean isValidEmotion(MTBFaceEmotion emotion) {
        if (emotion != null) {
            if (emotion.isReset()) {
                return true;
            }

            if (emotion.mBs53Data != null) {
                boolean isFaceChange = false;
                for (int i = 0; i < emotion.mBs53Data.length; i++) {
                    if (emotion.mBs53Data[i] >= 3) {
                        isFaceChange = true;
                        break;
                    }
                }
                return isFaceChange;
            }
        }
        return false;
    }

    /**
     * Checks the model path, inits the wrapper, then attaches the callback, and returns the first
     * nonzero code. If the wrapper is null the handler is still stored and 0 is returned.
     */
    @Override
    public int startFaceShapePreviewDetection(MTBTrackEngine.FaceShapePreviewDetectionHandler handler) {
        if(mFaceShapeWrapper != null) {
            int ret = mFaceShapeWrapper.checkModelFilePath();
            if(ret != 0) {
                return ret;
            }

            ret = mFaceShapeWrapper.init();
            if(ret != 0) {
                return ret;
            }

            mFaceShapeWrapper.setAvatarDataCallback(mFaceShapeAvatarDataCallback);
        }

        // The handler is stored only after the wrapper is ready, so the callback cannot reach a
        // half-initialized setup through it.
        synchronized (this) {
            mFaceShapePreviewDetectionHandler = handler;
        }

        return 0;
    }

    @Override
    public int stopFaceShapePreviewDetection() {
        // Clears the handler first, so a frame that arrives during unInit finds no handler and is
        // dropped.
        synchronized (this) {
            mFaceShapePreviewDetectionHandler = null;
        }

        if(mFaceShapeWrapper != null) {
            mFaceShapeWrapper.setAvatarDataCallback(null);
            mFaceShapeWrapper.unInit();
        }

        return 0;
    }

    /**
     * Returns -2 for null data or a picture, -6 when the wrappers are released, and otherwise the
     * wrapper's code for queuing the frame.
     */
    @Override
    public int applyFaceShapePreviewDetection(FenroRioTypes.MTBFaceShapeData faceShapeData) {
        if(faceShapeData == null) {
            return -2;
        }

        if(faceShapeData instanceof MTBFaceShapeVideoData) {
            if(mFaceShapeWrapper == null) {
                return -6;
            }
            MTBFaceShapeVideoData mtbFaceShapeVideoData = (MTBFaceShapeVideoData) faceShapeData;
            // The same timestamp is written into the data object and passed to the wrapper, so a
            // later detectFaceShapeFeature on this object reuses it as frameTs.
            long now = System.currentTimeMillis();
            mtbFaceShapeVideoData.frameTs = now;

            return mFaceShapeWrapper.asyncApplyVideoData(mtbFaceShapeVideoData.videoFrame,
                    mtbFaceShapeVideoData.isHorizontalFlip,
                    mtbFaceShapeVideoData.rotation,
                    now);
        } else {
            /* pic mode not support yet */
            FenroRioLog.error(TAG, "applyFaceShapeData not support type");
            return -2;
        }
    }

    /**
     * Runs detection synchronously on a video frame or a picture, validates the result, converts
     * it, then asks Unity to fill in extra information. It returns null on null input, released
     * wrappers, a too-small picture, a failed RGBA conversion or invalid avatar data.
     */
    @Override
    public MTBFaceShapeInfo detectFaceShapeFeature(FenroRioTypes.MTBFaceShapeData faceShapeData) {
        FenroRioLog.info(TAG, "detectFaceShapeFeature");

        /* data check, faceShapeData must be valid */
        if(faceShapeData == null) {
            FenroRioLog.error(TAG, "detectFaceShapeFeature faceShapeData is null");
            return null;
        }
        if(mFaceShapeWrapper == null) {
            FenroRioLog.error(TAG, "detectFaceShapeFeature venus wrapper is released");
            return null;
        }

        Venus.VN_AvatarData avatarData = null;
        // Defaults used for logging and frameTs when the data is neither video nor picture;
        // avatarData then stays null.
        int picWidth = 0, picHeight = 0;
        long frameTs = -1;
        if(faceShapeData instanceof  MTBFaceShapeVideoData) {
            MTBFaceShapeVideoData mtbFaceShapeVideoData = (MTBFaceShapeVideoData) faceShapeData;
            // Only the first plane of the frame is passed.
            avatarData = mFaceShapeWrapper.detectFaceShapeFeature(
                    mtbFaceShapeVideoData.videoFrame.getVideoDataList().get(0),
                    mtbFaceShapeVideoData.videoFrame.width,
                    mtbFaceShapeVideoData.videoFrame.height,
                    mtbFaceShapeVideoData.videoFrame.pixelFormat,
                    mtbFaceShapeVideoData.isHorizontalFlip,
                    mtbFaceShapeVideoData.rotation);

            // The video branch takes the frame's own timestamp rather than the current time.
            frameTs = mtbFaceShapeVideoData.frameTs;
            picWidth = mtbFaceShapeVideoData.videoFrame.width;
            picHeight = mtbFaceShapeVideoData.videoFrame.height;

        } else if (faceShapeData instanceof MTBFaceShapePicData) {
            MTBFaceShapePicData mtbFaceShapePicData = (MTBFaceShapePicData) faceShapeData;

            /* check for pic mode, min size */
            /* 限制 图片最小长宽 256 */
            if(mtbFaceShapePicData.getWidth() < 256 || mtbFaceShapePicData.getHeight() < 256) {
                FenroRioLog.error(TAG, "detectFaceShapeFeature failed, pic w: %d, h: %d",
                        mtbFaceShapePicData.getWidth(), mtbFaceShapePicData.getHeight());
                return null;
            }

            byte[] rgbaData = mtbFaceShapePicData.bitmapTrans2RGBA();
            if(rgbaData == null) {
                FenroRioLog.error(TAG, "detectFaceShapeFeature picture trans to rbga failed");
                return null;
            }

            /* pixel format 4: RGBA */
            avatarData = mFaceShapeWrapper.detectFaceShapeFeature(
                    rgbaData,
                    mtbFaceShapePicData.getWidth(),
                    mtbFaceShapePicData.getHeight(),
                    4,
                    mtbFaceShapePicData.isHorizontalFlip,
                    mtbFaceShapePicData.rotation);

            // Pictures have no capture time, so detection time is used as frameTs.
            frameTs = System.currentTimeMillis();
            picWidth = mtbFaceShapePicData.getWidth();
            picHeight = mtbFaceShapePicData.getHeight();
        }

        FenroRioLog.info(TAG, "face shape avatar data msg: %s",
                MTBAvatarFeatureMapping.logAvatarDataMsg(picWidth, picHeight, avatarData));

        /* validate the avatar data */
        boolean checkRet = MTBAvatarFeatureMapping.checkFaceShapeAvatarEnable(avatarData);
        if(checkRet == false) {
            FenroRioLog.error(TAG, "check avatar data invalid");
            return null;
        }

        /* use convert util, from vn_avatar_data to MTBFaceShapeInfoImpl */
        MTBFaceShapeInfo faceShapeInfo = null;
        if(avatarData != null) {
            MTBFaceShapeInfoImpl faceShapeInfoImpl = MTBAvatarFeatureMapping.convertFaceShapeInfo(avatarData);
            faceShapeInfoImpl.frameTs = frameTs;
            // venusTs is taken after detection finishes, so venusTs minus frameTs covers the
            // detection time in the picture case.
            faceShapeInfoImpl.venusTs = System.currentTimeMillis();

            try {
                Map<String, Object> data = new HashMap<>();
                JSONObject subJson = faceShapeInfoImpl.toJSONObject();
                data.put("faceShapeBin", subJson);

                // Blocking call to Unity with the converted shape data; convertAiInfo then merges
                // the reply's data into the same info object.
                MTBResponse response = UnityMessageUtil.instance().syncCallUnityMTBResponse(31, data);
                FenroRioLog.info(TAG, "detectFaceShapeFeature code: %d, data: %s", response.errorCode, response.data);

                faceShapeInfoImpl.convertAiInfo(response.data);
            } catch (Exception e) {
                FenroRioLog.error(TAG, "detectFaceShapeFeature new json failed, e: %s", e);
            }

            faceShapeInfo = faceShapeInfoImpl;
        }

        return faceShapeInfo;
    }

    /**
     * Mode 0 inits only the lip-sync wrapper; mode 1 checks the face-sync model path, inits it and
     * attaches mAvatarDataCallback. Any other mode or a null handler returns -2, and a wrapper
     * failure returns its code with the mode and handler unchanged.
     */
    @Override
    public int startTrackFaceEmotion(int trackMode, MTBTrackEngine.TrackFaceEmotionHandler handler) {
        FenroRioLog.info(TAG, "startTrackFaceEmotion, mode: " + trackMode + ", handler: " + handler);
        if((trackMode != 0 &&
                trackMode != 1) ||
                handler == null
        ) {
            return -2;
        }

        if(trackMode == 0) {
            int ret = mLipSyncWrapper.init();
            if(ret != 0) {
                return ret;
            }
        } else {
            int ret = mFaceSyncWrapper.checkModelFilePath();
            if(ret != 0) {
                return ret;
            }

            ret = mFaceSyncWrapper.init();
            if(ret != 0) {
                return ret;
            }

            mFaceSyncWrapper.setAvatarDataCallback(mAvatarDataCallback);
        }

        // The mode is what applyAudioPCMData and applyVideoData check, so only the matching input
        // type is accepted after this point.
        this.mTrackMode = trackMode;
        synchronized (mEmotionLock) {
            this.mEmotionHandler = handler;
        }

        return 0;
    }

    /**
     * Sends a reset emotion to the current handler before dropping it, then uninits both wrappers
     * whichever mode was active; it always returns 0.
     */
    @Override
    public int stopTrackFaceEmotion() {
        FenroRioLog.info(TAG, "stopTrackFaceEmotion");
        synchronized (mEmotionLock) {
            if(this.mEmotionHandler != null) {
                // isValidEmotion accepts reset emotions, so this path is the one that always
                // reaches the handler, letting the consumer return to its neutral state.
                MTBFaceEmotion faceEmotion = new MTBFaceEmotion();
                faceEmotion.resetFaceEmotion();
                this.mEmotionHandler.onRecvTrackEmotionInfo(faceEmotion);
                this.mEmotionHandler = null;
            }

            if(mFaceSyncWrapper != null) {
                mFaceSyncWrapper.setAvatarDataCallback(null);
                mFaceSyncWrapper.unInit();
            }

            if(mLipSyncWrapper != null) {
                mLipSyncWrapper.unInit();
            }
        }
        return 0;
    }

    /**
     * Requires mode 0 and a live lip-sync wrapper, otherwise -6; returns -30 when no blend shapes
     * come back, and 0 otherwise, even if the emotion is filtered out.
     */
    @Override
    public int applyAudioPCMData(byte[] data, int channel, int sampleRate, int bitsPerSample, boolean active) {
        if(mTrackMode != 0 ||
                mLipSyncWrapper == null
        ) {
            return -6;
        }

        // The byte count is taken from the array, and the channel and sample-rate arguments are
        // passed to the wrapper in the opposite order to this method's parameters.
        Venus.VN_LipSyncData lipSyncData = mLipSyncWrapper.applyAudioData(data, data.length, sampleRate, channel, active);

        if(lipSyncData == null || lipSyncData.blendshapes53() == null) {
            return -30;
        }

        synchronized (mEmotionLock) {
            if(mEmotionHandler != null) {
                // Lip-sync emotions carry blend shapes and head pose only; the timestamps and neck
                // pose keep the defaults of a new MTBFaceEmotion.
                MTBFaceEmotion faceEmotion = new MTBFaceEmotion();
                faceEmotion.mBs53Data = lipSyncData.blendshapes53();
                faceEmotion.mHeadPose = lipSyncData.head_pose;

                if(isValidEmotion(faceEmotion)) {
                    mEmotionHandler.onRecvTrackEmotionInfo(faceEmotion);
                }
            }
        }

        return 0;
    }

    /**
     * Requires mode 1 and a live face-sync wrapper, otherwise -6; the frame is queued with the
     * current time and its result arrives later through mAvatarDataCallback.
     */
    @Override
    public int applyVideoData(FenroRioTypes.MTBVideoFrame videoFrame, boolean isHorizontalFlip, int rotation) {
        if( mTrackMode != 1 ||
                mFaceSyncWrapper == null
        ) {
            return -6;
        }

        return mFaceSyncWrapper.asyncApplyVideoData(videoFrame, isHorizontalFlip, rotation, System.currentTimeMillis());
    }

    /**
     * Returns -2 for an empty path or null handler and -20 if the file is missing; the handler is
     * registered only after the Unity call returns 0, so a failed Unity start leaves no handler
     * behind.
     */
    @Override
    public int startTrackMusicBeat(String beatFilePath, TrackMusicBeatHandler handler) {
        FenroRioLog.info(TAG, "startTrackMusicBeat, file path: " + beatFilePath + ", handler: " + handler);

        if(beatFilePath == null ||
                beatFilePath.length() == 0 ||
                handler == null) {
            return -2;
        }

        if (!FileUtil.isFileExist(beatFilePath)) {
            FenroRioLog.error(TAG, "beat file is not exist");
            return -20;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("filePath", beatFilePath);
        int ret = UnityMessageUtil.instance().syncCallUnity(10, data);
        if(ret != 0) {
            return ret;
        }

        UnityMessageUtil.instance().registerBeatHandler(handler);

        return 0;
    }

    /**
     * Unregisters the handler before telling Unity to stop, so no beat is delivered while
     * stopping; the result is Unity's return code.
     */
    @Override
    public int stopTrackMusicBeat() {
        FenroRioLog.info(TAG, "stopTrackMusicBeat");
        UnityMessageUtil.instance().unRegisterBeatHandler();

        Map<String, Object> data = new HashMap<>();
        return UnityMessageUtil.instance().syncCallUnity(11, data);
    }

    /**
     * Unlike the beat variant, a null path skips the existence check and is sent to Unity as a
     * null filePath, and the handler is not checked for null.
     */
    @Override
    public int startTrackMusicDance(String dancePath, TrackMusicDanceHandler handler) {
        FenroRioLog.info(TAG, "startTrackMusicDance, file path: " + dancePath + ", handler: " + handler);
        if (dancePath != null &&
                !FileUtil.isFileExist(dancePath)) {
            FenroRioLog.error(TAG, "startTrackMusicDance failed, beat file is not exist");
            return -20;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("filePath", dancePath);
        int ret = UnityMessageUtil.instance().syncCallUnity(12, data);
        if(ret != 0) {
            return ret;
        }

        UnityMessageUtil.instance().registerDanceHandler(handler);
        return 0;
    }

    @Override
    public int stopTrackMusicDance() {
        FenroRioLog.info(TAG, "stopTrackMusicDance");
        UnityMessageUtil.instance().unRegisterDanceHandler();

        Map<String, Object> data = new HashMap<>();
        return UnityMessageUtil.instance().syncCallUnity(13, data);
    }

    /**
     * Length in milliseconds of the window over which progress-update calls are counted and
     * logged.
     */
    private final long kPrintTime = 20000;
    private int mUpdateProgressNum = 0;
    private long mLastProgressTime = 0;
    /**
     * Time of the latest progress update; getMusicCurrentPlayProgress compares it with the current
     * time to detect that playback has stalled.
     */
    private volatile long mLastDriveUpdateTime = 0;

    /**
     * Starts true, so getMusicCurrentPlayProgress returns 0 until the first progress update
     * arrives.
     */
    private final AtomicBoolean mPauseActive = new AtomicBoolean(true);

    private volatile int mPlayCurrentTimestamp = 0;
    private volatile int mPlayTotalTimestamp = 0;
    @Override
    public int updateMusicPlayProgress(int playCurrentTimestamp, int playTotalTimestamp) {
        // Logs the update rate about every 20 seconds; 500 updates in one window log as 500 / 20 =
        // 25.0 per second.
        mUpdateProgressNum++;
        long nowTime = System.currentTimeMillis();
        if(nowTime - mLastProgressTime > kPrintTime) {
            FenroRioLog.info(TAG, "updateMusicPlayProgress fps: " + (mUpdateProgressNum * 1.0f / (kPrintTime / 1000.0f)) + ", current: " + playCurrentTimestamp + ", total: " + playTotalTimestamp);
            mLastProgressTime = nowTime;
            mUpdateProgressNum = 0;
        }

        /* 比如再次播放的时候，同一个tick里 mPlayCurrentTimestamp 是大即为重置了 */
        if(mPlayCurrentTimestamp > playCurrentTimestamp) {
            FenroRioLog.info(TAG, " updateMusicPlayProgress reset, last: " + mPlayCurrentTimestamp + ", current: " + playCurrentTimestamp);
            mPauseActive.set(true);
            mUnityPlayTimestamp = 0;
        }

        mPlayCurrentTimestamp = playCurrentTimestamp;
        mPlayTotalTimestamp = playTotalTimestamp;
        mLastDriveUpdateTime = nowTime;

        // Each update resumes the clock, including right after a restart was detected above.
        mPauseActive.set(false);

        return 0;
    }

    /**
     * Interpolated play position returned to Unity; it advances by the caller's interval and never
     * falls behind the last reported position.
     */
    private int mUnityPlayTimestamp = 0;
    @Override
    public int getMusicCurrentPlayProgress(long interval) {

        if( mPauseActive.get()) {
            return 0;
        }

        // If no progress update came within 400 ms, the clock is marked paused; this call still
        // returns an advanced value, and the following calls return 0 until an update resumes it.
        final long kPauseTime = 400;
        long nowTime = System.currentTimeMillis();
        if(nowTime - mLastDriveUpdateTime > kPauseTime) {
            FenroRioLog.info(TAG, "getMusicCurrentPlayProgress pause, now: " + nowTime + ", last: " + mLastDriveUpdateTime);
            mPauseActive.set(true);
        }

        // Example: with the clock at 1000, an interval of 40 gives 1040; if the last reported
        // position was 1100 the result jumps forward to 1100.
        mUnityPlayTimestamp += interval;
        if(mUnityPlayTimestamp < mPlayCurrentTimestamp) {
            mUnityPlayTimestamp = mPlayCurrentTimestamp;
        }

        return mUnityPlayTimestamp;
    }

    @Override
    public int getMusicTotalPlayProgress() {
        return mPlayTotalTimestamp;
    }

    /**
     * Maps quality level 0, 1, 2 to 25, 20, 15 fps and sets the Unity timer interval to 1000 / fps
     * in whole milliseconds (40, 50, 66); any other level returns without changing the timer.
     */
    public void setQualityLevel(int level) {
        int fps;
        switch (level) {
            case 0:
                fps = 25;
                break;
            case 1:
                fps = 20;
                break;
            case 2:
                fps = 15;
                break;
            default:
                return;
        }

        long interval = 1000 / fps;
        UnityMessageUtil.instance().setTimerInterval(interval);
    }
}
