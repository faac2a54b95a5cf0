/*
 * Wraps a native Venus avatar handle for face tracking and delivers results asynchronously.
 * Callers load model paths with initModelFilePath, then call checkModelFilePath and init.
 * setAvatarDataCallback with a listener starts a worker thread that executes run.
 * asyncApplyVideoData packs each frame into one contiguous NV12 or NV21 buffer and queues it in a
 * one-slot list guarded by mFaceSyncDataLock. The worker takes the frame, runs applyVideoData no
 * more than once per 40 ms, and hands the result to the callback. The callback is held weakly, so
 * once the listener is collected, frames are refused and results are dropped.
 */
package com.fenrorio.facesync;

import android.os.Build;

import com.fenrorio.FenroRioTypes;
import com.fenrorio.log.FenroRioLog;
import com.fenrorio.utils.FileUtil;
import com.venus.Venus;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceSyncWrapper implements Runnable {
    private static final String TAG = "FaceSyncWrapper";

    protected static final String kModelJsonName = "models";
    protected static final String kAvatarFaceJsonKeyName = "avatar_face";
    private static final String kAvatarExpressionJsonKeyName = "avatar_expression";

    /**
     * A value greater than 0 is a live handle; -1 means none. Subclasses read and set it.
     */
    protected int mHandle;

    /**
     * One queued frame together with its flip, rotation and caller timestamp.
     */
    private static class FaceSyncDataInfo {
        FenroRioTypes.MTBVideoFrame videoFrame;
        boolean isHorizontalFlip;
        int rotation;
        long ts;
    }

    public interface IMTBAvatarDataCallback {
        void onMTBAvatarData(long ts, long venusTs, Venus.VN_AvatarData data);
    }

    /**
     * Starts with a null referent, so asyncApplyVideoData returns -7 until a callback is set.
     */
    private WeakReference<IMTBAvatarDataCallback> mAvatarDataCb = new WeakReference<>(null);

    private Thread mFaceSyncHandleThread;
    /**
     * Volatile so the worker sees the stop request made from the thread calling
     * setAvatarDataCallback.
     */
    private volatile boolean mFaceSyncThreadFlag;
    private final Object mFaceSyncDataLock = new Object();
    /**
     * Holds at most one entry, because asyncApplyVideoData refuses a frame while one is pending.
     */
    private final List<FaceSyncDataInfo> mFaceSyncDataInfoList = new LinkedList<>();
    /**
     * Used only on the worker thread. It starts at 0, so the first frame is never throttled.
     */
    private long mLastAvatarDataProcessTime;

    /**
     * For example, a frame processed at 1000 ms holds the next one until 1040 ms, which gives
     * about 25 results per second at most.
     */
    private static final int kMinDiffTimeMsForTwoAvatarData = 40;

    private static String[] mFaceSyncModelAbsPaths;

    /**
     * Counts calls and logs the count once more than a second has passed, then resets. For
     * example, 26 calls over 1.02 s logs 26.
     */
    private static class FreqHelper {
        long freqCountStartTime = System.currentTimeMillis();
        long freqCount = 0;

        void logFreq(String tag) {
            freqCount ++;
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - freqCountStartTime > 1000) {
                FenroRioLog.debug(TAG, "%s freq = %d", tag, freqCount);
                freqCount = 0;
                freqCountStartTime = currentTimeMillis;
            }
        }
    }
    FreqHelper mFreqHelper;

    public FaceSyncWrapper() {
        mHandle = -1;
    }

    @Override
    public void run() {
        FreqHelper freqHelper = new FreqHelper();
        while (mFaceSyncThreadFlag) {
            long currentTimeMillis = System.currentTimeMillis();
            // Measured at the top of the loop, before any wait, and compared with the previous
            // loop-start stamp.
            long diffTime = currentTimeMillis - mLastAvatarDataProcessTime;

            FaceSyncDataInfo faceSyncDataInfo;
            synchronized (mFaceSyncDataLock) {
                if(mFaceSyncDataInfoList.isEmpty()) {
                    try {
                        // The wait is bounded at 16 ms so the loop rechecks mFaceSyncThreadFlag.
                        // notifyAll in asyncApplyVideoData wakes it early.
                        mFaceSyncDataLock.wait(16);
                    } catch (InterruptedException e) {
                        FenroRioLog.error(TAG, "wait facesync data failed e: %s", e);
                        // Restores the interrupt status. The loop still runs until
                        // mFaceSyncThreadFlag is cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                if(mFaceSyncDataInfoList.isEmpty())
                    continue;
                // A frame that arrives too soon stays queued. While it waits, asyncApplyVideoData
                // returns -7 for newer frames.
                if (diffTime < kMinDiffTimeMsForTwoAvatarData) {
                    continue;
                }
                // The frame is removed under the lock, so the slot frees for the producer while
                // processing runs outside the lock.
                faceSyncDataInfo = mFaceSyncDataInfoList.get(0);
                mFaceSyncDataInfoList.remove(faceSyncDataInfo);
            }
            freqHelper.logFreq("applyVideoData");

            mLastAvatarDataProcessTime = currentTimeMillis;
            // Plane 0 holds Y and UV together after videoFrameCopyToSinglePlane.
            Venus.VN_AvatarData avatarData = applyVideoData(
                    faceSyncDataInfo.videoFrame.getVideoDataList().get(0), faceSyncDataInfo.videoFrame.width,
                    faceSyncDataInfo.videoFrame.height, faceSyncDataInfo.videoFrame.pixelFormat, faceSyncDataInfo.isHorizontalFlip,
                    faceSyncDataInfo.rotation);

            // Wall-clock time right after processing. avatarData is null when no handle exists.
            long venusTs = System.currentTimeMillis();
            // Fetched for each frame because the listener may have been replaced or collected.
            IMTBAvatarDataCallback avatarDataCb = mAvatarDataCb.get();
            if (avatarDataCb != null)
                avatarDataCb.onMTBAvatarData(faceSyncDataInfo.ts, venusTs, avatarData);
        }
    }

    /**
     * Fills mFaceSyncModelAbsPaths, shared by all instances: avatar_face entries, then
     * avatar_expression entries, each prefixed with the config file's folder. Must run before
     * checkModelFilePath and init.
     */
    public static void initModelFilePath(String aiModelPath) {
        if (!FileUtil.isFileExist(aiModelPath)) {
            FenroRioLog.error(TAG, "open ai model path failed, path: " + aiModelPath);
            return;
        }

        String jsonContent = FileUtil.getContentFromFile(aiModelPath);
        if (jsonContent.length() == 0) {
            FenroRioLog.error(TAG, "open ai model path file is empty, path: " + aiModelPath);
            return;
        }
        FenroRioLog.info(TAG, "ai model file content: " + jsonContent);

        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            JSONObject modelsJsonObj = jsonObject.getJSONObject(kModelJsonName);
            JSONArray avatarFaceJsonArray = modelsJsonObj.getJSONArray(kAvatarFaceJsonKeyName);
            JSONArray avatarExpressionJsonArray = modelsJsonObj.getJSONArray(kAvatarExpressionJsonKeyName);

            mFaceSyncModelAbsPaths = new String[avatarFaceJsonArray.length() + avatarExpressionJsonArray.length()];
            // As in the subclass, the prefix runs through the last slash. Face entries come first,
            // so i minus the face count indexes the expression array.
            String foldAbsPath = aiModelPath.substring(0, aiModelPath.lastIndexOf("/") + 1);
            for (int i = 0; i < mFaceSyncModelAbsPaths.length; i++) {
                if (i < avatarFaceJsonArray.length()){
                    mFaceSyncModelAbsPaths[i] = foldAbsPath + avatarFaceJsonArray.getString(i);
                } else{
                    int j = i - avatarFaceJsonArray.length();
                    mFaceSyncModelAbsPaths[i] = foldAbsPath + avatarExpressionJsonArray.getString(j);
                }
            }
        } catch (Exception e) {
            // Catches any exception, including a missing models, avatar_face or avatar_expression
            // key.
            FenroRioLog.error(TAG, "ai model content format json failed: " + e.toString());
        }
    }

    /**
     * Only checks that the files exist and loads nothing. Returns -20 on an empty list or on the
     * first missing file.
     */
    public int checkModelFilePath() {
        if(mFaceSyncModelAbsPaths == null || mFaceSyncModelAbsPaths.length <= 0) {
            FenroRioLog.error(TAG, "mFaceSyncModelAbsPaths == null || mFaceSyncModelAbsPaths.length <= 0");
            return -20;
        }

        for (String path : mFaceSyncModelAbsPaths) {
            if (!FileUtil.isFileExist(path)) {
                FenroRioLog.error(TAG, "open ai model path failed, path: " + path);
                return -20;
            }
        }
        return 0;
    }

    public int init() {
        // Repeated calls keep the existing handle and return 0.
        if(isInit())
            return 0;
        mHandle = Venus.initAvatar(mFaceSyncModelAbsPaths, 2);
        if(mHandle <= 0) {
            boolean isVenusWork = Venus.isVenusWork();
            FenroRioLog.error(
                    TAG,"init faceSync failed: " + mHandle + ",isVenusWork=" + isVenusWork);
            // Returns -3 when the engine reports it is not working and -2 otherwise. mHandle keeps
            // the failing value, so isInit stays false.
            if (!isVenusWork) {
                return -3;
            }
            return -2;
        }
        FenroRioLog.info(TAG, "init faceSync done: " + mHandle + ", venus version: " + Venus.getVersion());

        // Reached only after a successful init.
        Venus.setAvatarConfig(mHandle, "smile_max", 0.6f);
        return 0;
    }

    public boolean isInit() {
        return mHandle > 0;
    }

    /**
     * Synchronous processing step, called on the worker thread. Returns a new data object, or null
     * when there is no handle.
     */
    public Venus.VN_AvatarData applyVideoData(byte[] data, int width, int height,
                                              int pixelFormat, boolean isHorizontalFlip, int rotation){
        if(!isInit())
            return null;

        int oriFormat = getOrientationFormat(isHorizontalFlip, rotation);
        Venus.VN_AvatarData avatarData = new Venus.VN_AvatarData();
        Venus.applyAvatar(mHandle, pixelFormat, oriFormat, width, height, data, avatarData);
        return avatarData;
    }

    public void setAvatarDataCallback(IMTBAvatarDataCallback listener){
        FenroRioLog.info(TAG, "setAvatarDataCallback : " + listener);
        // Passing null stops and joins the worker, so this call blocks until any frame being
        // processed is finished.
        mAvatarDataCb = new WeakReference<>(listener);
        // A non-null listener while the worker is already running only swaps the callback.
        if(listener != null)
            startAvatarDataProcessThread();
        else
            stopAvatarDataProcessThread();
    }

    /**
     * Returns -5 when not initialized, -7 when no callback is set or a frame is already pending,
     * -2 for an unsupported format or a failed copy, and 0 once queued. now comes back as the
     * callback's first argument.
     */
    public int asyncApplyVideoData(FenroRioTypes.MTBVideoFrame videoFrame, boolean isHorizontalFlip, int rotation, long now) {
        if (!isInit())
            return -5;

        if (mAvatarDataCb.get() == null)
            return -7;

        // Packed into a freshly allocated array before the lock is taken.
        FenroRioTypes.MTBVideoFrame singlePlaneVideoFrame = videoFrameCopyToSinglePlane(videoFrame);
        if (singlePlaneVideoFrame == null)
            return -2;

        synchronized (mFaceSyncDataLock){
            // Newer frames are dropped rather than replacing the pending one.
            if(mFaceSyncDataInfoList.size() >= 1)
                return -7;
            FaceSyncDataInfo faceSyncDataInfo = new FaceSyncDataInfo();
            faceSyncDataInfo.videoFrame = singlePlaneVideoFrame;
            faceSyncDataInfo.isHorizontalFlip = isHorizontalFlip;
            faceSyncDataInfo.rotation = rotation;
            faceSyncDataInfo.ts = now;
            mFaceSyncDataInfoList.add(faceSyncDataInfo);
            // Wakes the worker from its 16 ms wait.
            mFaceSyncDataLock.notifyAll();
        }
        return 0;
    }

    /**
     * Does not stop the worker thread, whose applyVideoData then returns null.
     */
    public void unInit() {
        if(!isInit())
            return;
        int res = Venus.destoryAvatar(mHandle);
        if(res != 0) {
            FenroRioLog.error(TAG, "unInit facesync failed, handle: " + mHandle);
        } else {
            FenroRioLog.info(TAG, "unInit facesync done: ");
        }
        // Reset to -1 even when destroy reports a failure.
        mHandle = -1;
    }

    /**
     * Does nothing if a worker already exists. Clearing the list discards frames left from an
     * earlier run.
     */
    private void startAvatarDataProcessThread() {
        if (mFaceSyncHandleThread != null) {
            return;
        }
        mFaceSyncDataInfoList.clear();

        FenroRioLog.info(TAG, "faceSync startAvatarDataProcessThread");
        mFaceSyncThreadFlag = true;
        mFaceSyncHandleThread = new Thread(this);
        mFaceSyncHandleThread.setName("FaceSyncThread");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // THREAD_PRIORITY_VIDEO is -10, which clamps to -8 and maps to Java priority 9.
            mFaceSyncHandleThread.setPriority(matchPriority(android.os.Process.THREAD_PRIORITY_VIDEO));
        }
        mFaceSyncHandleThread.start();
    }

    private void stopAvatarDataProcessThread() {
        if (mFaceSyncHandleThread == null) {
            return;
        }
        // The worker exits within one loop pass, which takes at most the 16 ms wait plus any frame
        // in progress.
        mFaceSyncThreadFlag = false;
        try {
            mFaceSyncHandleThread.join();
            FenroRioLog.info(TAG, "faceSync stopAvatarDataProcessThread");
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // Cleared even when join is interrupted, so a later start creates a fresh thread.
        mFaceSyncHandleThread = null;
    }


    /**
     * Clamps an Android nice value to -8..19, then maps it linearly with integer division. For
     * example, 0 gives (0 - 19) * 9 / -27 = 6, and -8 gives 9.
     */
    private static int matchPriority(int platformThreadPriority) {
        int priorityMax = 19;

        if (platformThreadPriority > priorityMax) {
            platformThreadPriority = priorityMax;
        } else if (platformThreadPriority < -8) {
            platformThreadPriority = -8;
        }

        return (platformThreadPriority - priorityMax) * 9 / -27;//linear fitting
    }

    /**
     * Accepts Y and UV in one array, with UV starting at Ystride * height, or in two arrays,
     * possibly with row padding. Packs them into one unpadded buffer; any exception yields null.
     */
    private FenroRioTypes.MTBVideoFrame videoFrameCopyToSinglePlane(FenroRioTypes.MTBVideoFrame videoFrame) {
        try {
            // only pixel formats 7 and 6 (NV21 / NV12) are supported
            if (videoFrame.pixelFormat != 7
                    && videoFrame.pixelFormat != 6)
                return null;
            int srcWidth = videoFrame.width;
            int srcHeight = videoFrame.height;
            int srcYStride = videoFrame.getVideoDataStrideList().get(0);
            int srcUVStride = videoFrame.getVideoDataStrideList().get(1);
            boolean srcIsPlane = videoFrame.getVideoDataList().size() > 1;

            int srcYByteOffset = 0;
            byte[] srcYByte = videoFrame.getVideoDataList().get(0);

            int srcUVByteOffset = 0;
            byte[] srcUVByte;
            if (!srcIsPlane) {
                srcUVByte = videoFrame.getVideoDataList().get(0);
                srcUVByteOffset = srcYStride * srcHeight;
            } else
                srcUVByte = videoFrame.getVideoDataList().get(1);

            // For example, 640x480 gives 307200 Y bytes plus 153600 UV bytes, 460800 in total.
            int dstDataSize = srcWidth * srcHeight * 3 / 2;
            byte[] dstData = new byte[dstDataSize];

            if (srcWidth == srcYStride && srcWidth == srcUVStride) {
                if (!srcIsPlane) {
                    System.arraycopy(srcYByte, 0, dstData, 0, dstDataSize);
                } else {
                    System.arraycopy(srcYByte, 0, dstData, 0, srcWidth * srcHeight);
                    System.arraycopy(srcUVByte, srcUVByteOffset, dstData, srcWidth * srcHeight, srcWidth * srcHeight / 2);
                }
            } else {
                // With padding, each row copies only width bytes. The first loop copies a Y row
                // and a UV row for each of the height / 2 UV rows, and the second copies the
                // remaining Y rows. For example, with Ystride 704, Y row i is read at 704 * i and
                // written at 640 * i.
                for (int i = 0; i < srcHeight / 2; i++) {
                    System.arraycopy(srcYByte, srcYByteOffset + i * srcYStride, dstData, i * srcWidth, srcWidth);
                    System.arraycopy(srcUVByte, srcUVByteOffset + i * srcUVStride, dstData, (srcHeight + i) * srcWidth, srcWidth);
                }
                for (int i = srcHeight / 2; i < srcHeight; i++) {
                    System.arraycopy(srcYByte, srcYByteOffset + i * srcYStride, dstData, i * srcWidth, srcWidth);
                }
            }

            FenroRioTypes.MTBVideoFrame singlePlaneVideoFrame = new FenroRioTypes.MTBVideoFrame();
            // The output keeps the input's pixel format.
            if (videoFrame.pixelFormat == 6) {
                singlePlaneVideoFrame.initFromNV12Data(dstData, srcWidth, srcHeight);
            } else {
                singlePlaneVideoFrame.initFromNV21Data(dstData, srcWidth, srcHeight);
            }
            return singlePlaneVideoFrame;
        } catch (Exception e) {
            FenroRioLog.error(TAG, "videoFrameCopyToSinglePlane: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Maps flip plus rotation to the native orientation code. A rotation other than 0, 90, 180 or
     * 270 falls through to 0, the same as no rotation and no flip. For example, flipped at 90
     * gives 10.
     */
    protected int getOrientationFormat(boolean isHorizontalFlip, int rotation) {
        int oriFmt = 0;
        if (isHorizontalFlip) {
            if (rotation == 0)          //0x0C 原图镜像
                oriFmt = 12;
            else if(rotation == 90)     //0x0A 顺时针逆时针90度镜像
                oriFmt = 10;
            else if(rotation == 180)    //0x08 旋转180度镜像
                oriFmt = 8;
            else if(rotation == 270)    //0x09 逆时针顺时针90度镜像
                oriFmt = 9;
        } else {
            if (rotation == 0)        //未旋转
                oriFmt = 0;
            else if(rotation == 90)   //顺时针旋转90度
                oriFmt = 1;
            else if(rotation == 180)  //顺时针旋转180度
                oriFmt = 4;
            else if(rotation == 270)  //顺时针旋转270度
                oriFmt = 2;
        }
        return oriFmt;
    }
}
