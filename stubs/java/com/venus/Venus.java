/*
 * Stand-in for the Venus AI library (face tracking for avatars, lip sync), which no package
 * registry serves. It has only the members the SDK calls and works them out of the input with
 * plain arithmetic: it tracks no real face. A face is "found" where the luma is not flat.
 */
package com.venus;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class Venus {
    private static final int kBlendShapeNum = 53;
    private static final int kFaceShapeNum = 8;
    /* luma range below which an image counts as flat */
    private static final int kFlatLumaRange = 16;

    public interface LogCallback {
        void onLog(String msg);
    }

    public static class VN_AvatarData {
        public int faceCount;
        public float[] blendShapes = new float[kBlendShapeNum];
        public float[] headPose = new float[3];
        public float[] neckPose = new float[3];
        public float[] faceShapes = new float[kFaceShapeNum];
    }

    public static class VN_LipSyncData {
        public float[] head_pose = new float[3];
        private float[] mBlendShapes = null;

        public float[] blendshapes53() {
            return mBlendShapes;
        }
    }

    private static volatile LogCallback sLogCallback = null;
    private static final Set<Integer> sHandles = new HashSet<>();
    private static int sNextHandle = 1;

    private Venus() {
    }

    public static void setLogCallback(LogCallback callback) {
        sLogCallback = callback;
    }

    private static void log(String msg) {
        LogCallback callback = sLogCallback;
        if (callback != null) {
            callback.onLog("[venus] " + msg);
        }
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public static boolean isVenusWork() {
        return true;
    }

    /**
     * A new handle above 0 when every path names a file; -1 for no paths, -2 for a missing file.
     */
    public static synchronized int initAvatar(String[] modelPaths, int mode) {
        int handle = newHandle(modelPaths);
        log("initAvatar mode: " + mode + ", handle: " + handle);
        return handle;
    }

    public static synchronized int initLipSync(String[] modelPaths) {
        int handle = newHandle(modelPaths);
        log("initLipSync handle: " + handle);
        return handle;
    }

    private static int newHandle(String[] modelPaths) {
        if (modelPaths == null || modelPaths.length == 0) {
            return -1;
        }
        for (String path : modelPaths) {
            if (path == null || !new File(path).isFile()) {
                return -2;
            }
        }
        sHandles.add(sNextHandle);
        return sNextHandle++;
    }

    public static synchronized int destoryAvatar(int handle) {
        log("destoryAvatar handle: " + handle);
        return sHandles.remove(handle) ? 0 : -1;
    }

    public static synchronized int destroyLipSync(int handle) {
        log("destroyLipSync handle: " + handle);
        return sHandles.remove(handle) ? 0 : -1;
    }

    public static synchronized int setAvatarConfig(int handle, String key, float value) {
        log("setAvatarConfig handle: " + handle + ", " + key + ": " + value);
        return sHandles.contains(handle) ? 0 : -1;
    }

    private static synchronized boolean hasHandle(int handle) {
        return sHandles.contains(handle);
    }

    public static int applyAvatar(int handle, int pixelFormat, int orientation, int width, int height,
                                  byte[] data, VN_AvatarData avatarData) {
        return analyzeImage(handle, pixelFormat, width, height, data, avatarData);
    }

    public static int applyAvatarFaceDetection(int handle, int pixelFormat, int orientation, int width, int height,
                                               byte[] data, VN_AvatarData avatarData) {
        return analyzeImage(handle, pixelFormat, width, height, data, avatarData);
    }

    /**
     * Luma from the Y plane (formats 6 NV12 and 7 NV21) or from RGBA (4). Blendshape i is the luma
     * range of the i-th of 53 runs of pixels, scaled to 0..100; the poses follow the luma's centre of
     * mass; face shape k is the mean luma of the k-th of 8 columns. A flat image has no face and
     * gives zeros. Returns 0, or -1 for an unknown handle, format or short data.
     */
    private static int analyzeImage(int handle, int pixelFormat, int width, int height, byte[] data,
                                    VN_AvatarData avatarData) {
        if (!hasHandle(handle)) {
            return -1;
        }
        int pixelNum = width * height;
        int bytesPerPixel = pixelFormat == 4 ? 4 : 1;
        if ((pixelFormat != 4 && pixelFormat != 6 && pixelFormat != 7) || width <= 0 || height <= 0
                || data == null || data.length < pixelNum * bytesPerPixel) {
            return -1;
        }

        int[] luma = new int[pixelNum];
        int min = 255, max = 0;
        for (int i = 0; i < pixelNum; i++) {
            if (pixelFormat == 4) {
                int p = i * 4;
                luma[i] = ((data[p] & 0xff) * 299 + (data[p + 1] & 0xff) * 587 + (data[p + 2] & 0xff) * 114) / 1000;
            } else {
                luma[i] = data[i] & 0xff;
            }
            min = Math.min(min, luma[i]);
            max = Math.max(max, luma[i]);
        }

        avatarData.faceCount = max - min < kFlatLumaRange ? 0 : 1;
        if (avatarData.faceCount == 0) {
            return 0;
        }

        for (int k = 0; k < kBlendShapeNum; k++) {
            int from = (int) ((long) pixelNum * k / kBlendShapeNum);
            int to = Math.max(from + 1, (int) ((long) pixelNum * (k + 1) / kBlendShapeNum));
            int runMin = 255, runMax = 0;
            for (int i = from; i < to && i < pixelNum; i++) {
                runMin = Math.min(runMin, luma[i]);
                runMax = Math.max(runMax, luma[i]);
            }
            avatarData.blendShapes[k] = Math.max(0, runMax - runMin) * 100f / 255f;
        }

        double sum = 0, sumX = 0, sumY = 0;
        double[] columnSum = new double[kFaceShapeNum];
        int[] columnCount = new int[kFaceShapeNum];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = luma[y * width + x];
                sum += value;
                sumX += (double) value * x;
                sumY += (double) value * y;
                int column = x * kFaceShapeNum / width;
                columnSum[column] += value;
                columnCount[column]++;
            }
        }
        // Yaw and pitch in degrees from the centre of mass's offset, roll from their product.
        float yaw = sum == 0 ? 0 : (float) ((sumX / sum / width - 0.5) * 90);
        float pitch = sum == 0 ? 0 : (float) ((sumY / sum / height - 0.5) * 90);
        avatarData.headPose[0] = pitch;
        avatarData.headPose[1] = yaw;
        avatarData.headPose[2] = pitch * yaw / 90;
        for (int i = 0; i < 3; i++) {
            avatarData.neckPose[i] = avatarData.headPose[i] / 2;
        }
        for (int k = 0; k < kFaceShapeNum; k++) {
            avatarData.faceShapes[k] = columnCount[k] == 0 ? 0 : (float) (columnSum[k] / columnCount[k] * 100 / 255);
        }
        return 0;
    }

    /**
     * 16-bit little-endian PCM. Blendshape i is the RMS loudness of the i-th of 53 runs of samples,
     * scaled to 0..100; the head nods with the whole buffer's loudness. Silence, or a speaker
     * that is not active, gives zeros. Returns 0, or -1 for an unknown handle or no data.
     */
    public static int applyLipSync(int handle, byte[] data, int length, int sampleRate, int channel,
                                   boolean active, VN_LipSyncData lipSyncData) {
        if (!hasHandle(handle)) {
            return -1;
        }
        if (data == null || length < 2 || length > data.length) {
            return -1;
        }

        int sampleNum = length / 2;
        float[] blendShapes = new float[kBlendShapeNum];
        double totalSquares = 0;
        for (int k = 0; k < kBlendShapeNum; k++) {
            int from = sampleNum * k / kBlendShapeNum;
            int to = Math.max(from + 1, sampleNum * (k + 1) / kBlendShapeNum);
            double squares = 0;
            int count = 0;
            for (int i = from; i < to && i < sampleNum; i++) {
                short sample = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] << 8));
                squares += (double) sample * sample;
                count++;
            }
            totalSquares += squares;
            blendShapes[k] = active && count > 0 ? (float) (Math.sqrt(squares / count) * 100 / 32768) : 0;
        }
        lipSyncData.mBlendShapes = blendShapes;
        lipSyncData.head_pose[0] = active ? (float) (Math.sqrt(totalSquares / sampleNum) * 10 / 32768) : 0;
        return 0;
    }
}
