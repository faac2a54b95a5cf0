/*
 * Wraps a Venus lip sync handle. checkModelFilePath resolves the lip sync files from the models
 * config into a static list; init opens a handle from that list; applyAudioData runs PCM through
 * it; unInit frees it. The check must succeed before init, and the list is shared by all
 * instances.
 */
package com.fenrorio.lipsync;

import com.fenrorio.log.FenroRioLog;
import com.fenrorio.utils.FileUtil;
import com.venus.Venus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns microphone PCM into mouth blendshapes through Venus lip sync. Its models are listed
 * under "avatar_lipsync" in the same models config as the face models.
 */
public class LipSyncWrapper {
    private static final String TAG = "LipSyncWrapper";

    private static final String kModelJsonName = "models";
    private static final String kLipSyncJsonKeyName = "avatar_lipsync";

    /**
     * Overwritten by each check; null until checkModelFilePath has run.
     */
    private static String[] mLipSyncModelAbsPaths;

    private int mHandle = -1;

    /**
     * Reads the lip sync model list and checks that each file exists: 0, or -20.
     */
    public static int checkModelFilePath(String aiModelPath) {
        // The folder of the config path, with its trailing slash: /data/m/models.json gives
        // /data/m/, so lipsync.bin becomes /data/m/lipsync.bin. A path with no slash gives an
        // empty folder.
        String foldAbsPath = aiModelPath.substring(0, aiModelPath.lastIndexOf("/") + 1);
        try {
            // An unreadable file gives "", which fails to parse and lands in the catch with -20,
            // as does a missing models or avatar_lipsync key.
            JSONObject modelsJsonObj = new JSONObject(FileUtil.getContentFromFile(aiModelPath)).getJSONObject(kModelJsonName);
            JSONArray lipSyncJsonArray = modelsJsonObj.getJSONArray(kLipSyncJsonKeyName);
            mLipSyncModelAbsPaths = new String[lipSyncJsonArray.length()];
            for (int i = 0; i < mLipSyncModelAbsPaths.length; i++) {
                mLipSyncModelAbsPaths[i] = foldAbsPath + lipSyncJsonArray.getString(i);
                if (!FileUtil.isFileExist(mLipSyncModelAbsPaths[i])) {
                    FenroRioLog.error(TAG, "open ai model path failed, path: " + mLipSyncModelAbsPaths[i]);
                    // Stops at the first missing file; the list keeps the paths filled so far.
                    return -20;
                }
            }
        } catch (Exception e) {
            FenroRioLog.error(TAG, "ai model content format json failed: " + e);
            return -20;
        }

        // An empty list counts as failure too.
        return mLipSyncModelAbsPaths.length > 0 ? 0 : -20;
    }

    /**
     * Returns -3 when Venus reports itself not working, and -2 for any other failure.
     */
    public int init() {
        // A handle above 0 is live, so a second init reuses it.
        if (mHandle > 0) {
            return 0;
        }

        mHandle = Venus.initLipSync(mLipSyncModelAbsPaths);
        if (mHandle <= 0) {
            boolean isVenusWork = Venus.isVenusWork();
            FenroRioLog.error(TAG, "init lipSync failed: " + mHandle + ",isVenusWork=" + isVenusWork);
            // mHandle keeps the failed value, 0 or below, so a later init tries again.
            return isVenusWork ? -2 : -3;
        }
        FenroRioLog.info(TAG, "init lipSync done: " + mHandle);
        return 0;
    }

    public void unInit() {
        if (mHandle <= 0) {
            return;
        }

        if (Venus.destroyLipSync(mHandle) != 0) {
            FenroRioLog.error(TAG, "unInit lipSync failed, handle: " + mHandle);
        }
        // -1 marks no handle, so a second unInit returns at once.
        mHandle = -1;
    }

    /**
     * Returns null before init.
     */
    public Venus.VN_LipSyncData applyAudioData(byte[] data, int length, int sampleRate, int channel, boolean active) {
        if (mHandle <= 0) {
            return null;
        }

        Venus.VN_LipSyncData lipSyncData = new Venus.VN_LipSyncData();
        // Venus fills lipSyncData in place.
        Venus.applyLipSync(mHandle, data, length, sampleRate, channel, active, lipSyncData);
        return lipSyncData;
    }
}
