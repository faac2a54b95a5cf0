/*
 * Specializes the face-sync wrapper for face-shape detection. It keeps its own model list, built
 * from avatar_face plus avatar_attribute entries, and opens the native avatar engine with mode 1
 * instead of 2. initModelFilePath fills the static path array that checkModelFilePath and init
 * read, so it must run before them. detectFaceShapeFeature runs the path check and init on first
 * use, tracked by mHasDoInit, and then calls Venus.applyAvatar. The applyVideoData override, which
 * the inherited worker thread calls, uses applyAvatarFaceDetection instead.
 */
package com.fenrorio.facesync;

import com.fenrorio.log.FenroRioLog;
import com.fenrorio.utils.FileUtil;
import com.venus.Venus;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceShapeWrapper extends FaceSyncWrapper {
    private static final String TAG = "FaceShapeWrapper";

    private static final String K_AVATAR_ATTRIBUTE_JSON_KEY_NAME = "avatar_attribute";
    /**
     * Static, so it is shared by every instance, and it is separate from the base class's path
     * array, which this class never reads.
     */
    private static String[] mFaceShapeModelAbsPaths;

    /**
     * True once init has been attempted, whether it succeeded or not. Only unInit clears it.
     */
    private boolean mHasDoInit = false;

    @Override
    public int init() {
        // The flag is set before the native call, so a failed init is not retried by
        // detectFaceShapeFeature until unInit runs.
        mHasDoInit = true;
        if(isInit())
            return 0;
        // A handle greater than 0 means success.
        mHandle = Venus.initAvatar(mFaceShapeModelAbsPaths, 1);
        if(mHandle <= 0) {
            boolean isVenusWork = Venus.isVenusWork();
            FenroRioLog.error(
                    TAG,"init faceSync failed: " + mHandle + ",isVenusWork=" + isVenusWork);
            // Returns -3 when the native engine reports it is not working and -2 for any other
            // failure. mHandle keeps the failing value, so isInit stays false.
            if (!isVenusWork) {
                return -3;
            }
            return -2;
        }
        // Unlike the base init, no smile_max config is applied.
        FenroRioLog.info(TAG, "init faceSync done: " + mHandle);
        return 0;
    }

    @Override
    public void unInit() {
        // The base unInit destroys the handle and resets it to -1. Clearing the flag lets the next
        // detectFaceShapeFeature call check paths and init again.
        super.unInit();
        mHasDoInit = false;
    }

    @Override
    public int checkModelFilePath() {
        // Returns -20 both for an unset or empty list and for the first path whose file is
        // missing.
        if(mFaceShapeModelAbsPaths == null || mFaceShapeModelAbsPaths.length <= 0) {
            FenroRioLog.error(TAG, "mFaceShapeModelAbsPaths == null || mFaceShapeModelAbsPaths.length <= 0");
            return -20;
        }

        for (String path : mFaceShapeModelAbsPaths) {
            if (!FileUtil.isFileExist(path)) {
                FenroRioLog.error(TAG, "open ai model path failed, path: " + path);
                return -20;
            }
        }
        return 0;
    }

    /**
     * Hides, rather than overrides, the base static method and fills only mFaceShapeModelAbsPaths;
     * call it before checkModelFilePath or init. Paths are avatar_face entries, then
     * avatar_attribute entries, each prefixed with the config file's folder, e.g. "/m/cfg.json"
     * gives "/m/".
     */
    public static void initModelFilePath(String aiModelPath) {
        // A missing or empty config file returns early and keeps whatever paths were set before.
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
            JSONArray avatarAttributeJsonArray = modelsJsonObj.getJSONArray(K_AVATAR_ATTRIBUTE_JSON_KEY_NAME);

            mFaceShapeModelAbsPaths = new String[avatarFaceJsonArray.length() + avatarAttributeJsonArray.length()];
            // With no slash in the path, lastIndexOf gives -1, the prefix is empty, and entries
            // stay relative.
            String foldAbsPath = aiModelPath.substring(0, aiModelPath.lastIndexOf("/") + 1);
            for (int i = 0; i < mFaceShapeModelAbsPaths.length; i++) {
                // For example, 2 face entries and 3 attribute entries give 5 paths; i = 3 reads
                // attribute entry j = 1.
                if (i < avatarFaceJsonArray.length()){
                    mFaceShapeModelAbsPaths[i] = foldAbsPath + avatarFaceJsonArray.getString(i);
                } else{
                    int j = i - avatarFaceJsonArray.length();
                    mFaceShapeModelAbsPaths[i] = foldAbsPath + avatarAttributeJsonArray.getString(j);
                }
            }
        } catch (Exception e){
            // Catches any exception, including a missing models, avatar_face or avatar_attribute
            // key.
            FenroRioLog.error(TAG,"ai model content format json failed: " + e);
        }
    }

    @Override
    public Venus.VN_AvatarData applyVideoData(byte[] data, int width, int height,
                                              int pixelFormat, boolean isHorizontalFlip, int rotation){
        if(!isInit())
            return null;

        int oriFormat = getOrientationFormat(isHorizontalFlip, rotation);
        Venus.VN_AvatarData avatarData = new Venus.VN_AvatarData();
        // Runs detection only, filling the newly created avatarData in place. Returns null earlier
        // when no handle exists.
        Venus.applyAvatarFaceDetection(mHandle, pixelFormat, oriFormat, width, height, data, avatarData);
        return avatarData;
    }

    public Venus.VN_AvatarData detectFaceShapeFeature(byte[] data, int width, int height,
                                              int pixelFormat, boolean isHorizontalFlip, int rotation){
        int ret;
        // If the path check fails, the method returns null and the flag stays false, so the next
        // call checks again. init's return code is ignored, because the isInit check below catches
        // a failed handle.
        if(!mHasDoInit) {
            ret = checkModelFilePath();
            if(ret != 0) {
                return null;
            }
            init();
        }

        if(!isInit())
            return null;

        int oriFormat = getOrientationFormat(isHorizontalFlip, rotation);
        Venus.VN_AvatarData avatarData = new Venus.VN_AvatarData();
        // Uses the full applyAvatar call, unlike the applyVideoData override.
        Venus.applyAvatar(mHandle, pixelFormat, oriFormat, width, height, data, avatarData);
        return avatarData;
    }
}
