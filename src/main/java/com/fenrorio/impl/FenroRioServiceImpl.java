/*
 * Implements the service facade that checks configuration, drives a Unity runtime through numbered
 * synchronous messages, and hands out avatar views, avatar roles and a track engine. The integer
 * mServiceState gates the public calls: initWithConfig moves it to 1, and creating or destroying
 * views and roles, changing quality, fetching the track engine and unInit all require state 3,
 * which arrives through onUnityCallServiceStateChanged. onUnityInitService sends the init message
 * and builds the track engine, and initWithConfig calls it itself when Unity already reports
 * ready. Errors and state changes fan out to every registered MTBServiceEventHandler in
 * registration order.
 */
package com.fenrorio.impl;

import android.content.Context;

import com.fenrorio.IMTBLogCallback;
import com.fenrorio.MTBAvatarRole;
import com.fenrorio.MTBAvatarView;
import com.fenrorio.MTBServiceConfig;
import com.fenrorio.MTBServiceEventHandler;
import com.fenrorio.MTBTrackEngine;
import com.fenrorio.FenroRioService;
import com.fenrorio.facesync.FaceShapeWrapper;
import com.fenrorio.facesync.FaceSyncWrapper;
import com.fenrorio.lipsync.LipSyncWrapper;
import com.fenrorio.log.FenroRioLog;
import com.fenrorio.utils.FileUtil;
import com.fenrorio.utils.UnityMessageUtil;
import com.fenrorio.view.DisplayIndexAllocator;
import com.fenrorio.view.UnityPlayerMgr;
import com.venus.Venus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FenroRioServiceImpl implements FenroRioService {
    private final static String TAG = "FenroRioServiceImpl";
    private final static String VENUS_LOG_TAG = "VenusLog";

    /**
     * Built in onUnityInitService and cleared in unInit; getTrackEngine still returns null until
     * the state reaches 3, even if the engine already exists.
     */
    private MTBTrackEngineImpl mTrackEngineImpl = null;
    /**
     * A concurrent queue lets handlers be added or removed while a notification loop iterates it
     * without a ConcurrentModificationException; duplicates are kept, so a handler added twice is
     * notified twice.
     */
    private final ConcurrentLinkedQueue<MTBServiceEventHandler> mSrvEventHandlerList = new ConcurrentLinkedQueue<>();
    /**
     * 0 before any init, 1 after a successful initWithConfig, 3 when running; changed only through
     * onUnityCallServiceStateChanged.
     */
    private int mServiceState = 0;
    /**
     * Stored only after every initWithConfig check passes; onUnityInitService reads it, so that
     * method must run after a successful initWithConfig.
     */
    private MTBServiceConfig mConfig = null;

    public FenroRioServiceImpl(){
        FenroRioLog.instance();
        UnityMessageUtil.instance();
        DisplayIndexAllocator.instance();
        UnityPlayerMgr.instance();
        UnityMessageUtil.setFenroRioServiceReference(this);
        // Touch each singleton so it exists before any Unity callback arrives, and register this
        // instance so those callbacks reach it. Venus log lines go to FenroRioLog under the
        // VenusLog tag.
        Venus.setLogCallback(msg -> FenroRioLog.info(VENUS_LOG_TAG, msg));
    }

    @Override
    public String getFenroRioVersion() {
        return "1.5.0, venus1 version: " + Venus.getVersion();
    }

    public void setLogCallback(IMTBLogCallback logCallback) {
        FenroRioLog.instance().setLogCallback(logCallback);
    }

    @Override
    public int initWithConfig(MTBServiceConfig config) {
        FenroRioLog.info(TAG, "initWithConfig, config: " + config.toString());
        if (config.appId == null || config.appId.length() == 0){
            return -2;
        }
        if (config.accessToken == null || config.accessToken.length() == 0) {
            return -40;
        }
        if (config.AIModelPath == null || config.AIModelPath.length() == 0){
            return -2;
        }
        if (!FileUtil.isFileExist(config.AIModelPath)){
            return -20;
        }

        // already init (state 3: running, state 1: initialized)
        if (mServiceState == 3
                || mServiceState == 1){
            return 0;
        }
        // check model files
        int ret = LipSyncWrapper.checkModelFilePath(config.AIModelPath);
        // A non-zero code from the model check is returned unchanged; nothing has been stored yet,
        // so the state stays as it was.
        if (ret != 0) {
            return ret;
        }
        // set aimodel
        FaceSyncWrapper.initModelFilePath(config.AIModelPath);
        FaceShapeWrapper.initModelFilePath(config.AIModelPath);
        if ("full".equalsIgnoreCase("full")){
            // init unity surface view
            ret = UnityPlayerMgr.instance().initHolder(config.context);
            if (ret != 0){
                FenroRioLog.error(TAG, "init holder failed");
                return ret;
            }
        }
        // init
        mConfig = config;
        // Observers are notified of state 1 synchronously, inside initWithConfig.
        onUnityCallServiceStateChanged(1);
        // unity is ready to start service
        if (UnityMessageUtil.instance().isUnityReady()){
            onUnityInitService();
        }

        return 0;
    }

    @Override
    public int unInit() {
        FenroRioLog.info(TAG, "unInit FenroRio service");
        // Only a running service can be uninitialized; from state 1 this returns -1.
        if (mServiceState != 3) {
            FenroRioLog.error(TAG, "unInit failed, FenroRio service is not initialized");
            return -1;
        }

        UnityMessageUtil.instance().stop();

        // All four tracking stops run before the Venus wrapper is released.
        if (mTrackEngineImpl != null){
            mTrackEngineImpl.stopTrackFaceEmotion();
            mTrackEngineImpl.stopFaceShapePreviewDetection();
            mTrackEngineImpl.stopTrackMusicDance();
            mTrackEngineImpl.stopTrackMusicBeat();
            mTrackEngineImpl.unInitVenusWrapper();
        }
        // Dropping the reference makes the next onUnityInitService build a fresh engine.
        mTrackEngineImpl = null;

        if ("full".equalsIgnoreCase("full")){
            UnityPlayerMgr.instance().removeControlView();
        }

        // message 17: deinit service
        int ret = UnityMessageUtil.instance().syncCallUnity(17, new HashMap<>());

        if ("full".equalsIgnoreCase("full")){
            UnityPlayerMgr.instance().unInitHolder();
        }

        // The result is Unity's reply to message 17.
        return ret;
    }

    @Override
    public int addFenroRioObserver(MTBServiceEventHandler fenroRioServiceEventHandler) {
        FenroRioLog.info(TAG, "addFenroRioObserver, handler: " + fenroRioServiceEventHandler);
        // No null or duplicate check is made here.
        mSrvEventHandlerList.add(fenroRioServiceEventHandler);
        return 0;
    }

    @Override
    public int removeFenroRioObserver(MTBServiceEventHandler fenroRioServiceEventHandler) {
        FenroRioLog.info(TAG, "removeFenroRioObserver, handler: " + fenroRioServiceEventHandler);
        mSrvEventHandlerList.remove(fenroRioServiceEventHandler);
        return 0;
    }

    @Override
    public int getFenroRioServiceState() {
        return mServiceState;
    }

    @Override
    public MTBAvatarView createAvatarView(Context context) {
        FenroRioLog.info(TAG, "createAvatarView, context: " + context);
        // This method reports failures through onError to the observers and returns null rather
        // than an error code: -1 when not running, -2 for an invalid view, otherwise Unity's code.
        if (mServiceState != 3) {
            onUnityCallError(-1, "createAvatarView failed, sdk is not initialized", null);
            return null;
        }
        MTBAvatarViewImpl avatarView = new MTBAvatarViewImpl(context);
        // The view is rejected when it could not be given a usable display index.
        if (avatarView.isInvalid()){
            onUnityCallError(-2, "createAvatarView failed, display num overflow max num", null);
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        // The display index tells Unity which display the new view binds to.
        params.put("displayIndex", avatarView.mDisplayIndex);
        // message 7: create unity view
        int ret = UnityMessageUtil.instance().syncCallUnity(7, params);
        if (ret != 0){
            onUnityCallError(ret, "create avatar view failed", null);
            return null;
        }
        return avatarView;
    }

    @Override
    public int destroyAvatarView(MTBAvatarView mtbAvatarView) {
        FenroRioLog.info(TAG, "destroyAvatarView, view: " + mtbAvatarView);
        if (mServiceState != 3) {
            FenroRioLog.error(TAG, "destroyAvatarView failed, sdk is not initialized");
            return -1;
        }
        // -2 is returned for a view of any other implementation; otherwise the result is whatever
        // release returns.
        int ret = -2;
        if (mtbAvatarView instanceof MTBAvatarViewImpl){
            MTBAvatarViewImpl avatarView = (MTBAvatarViewImpl)mtbAvatarView;
            ret = avatarView.release();
        }
        return ret;
    }

    @Override
    public MTBAvatarRole createAvatarRole(String modelPath, String uid) {
        FenroRioLog.info(TAG, "createAvatarRole, uid: " + uid + ", path: " + modelPath);
        if (mServiceState != 3) {
            onUnityCallError(-1, "create avatar role failed，sdk is not initialized", null);
            return null;
        }
        // lite flavor may create a role without a model path
        if ("lite".equalsIgnoreCase("full") && modelPath == null){
            MTBAvatarRoleImpl newAvatarRole = new MTBAvatarRoleImpl(uid);
            UnityMessageUtil.instance().connectDataDelivery(uid, newAvatarRole);
            return newAvatarRole;
        }

        // The file is checked before the uid, so a missing file with an empty uid reports -20, not
        // -2.
        if (!FileUtil.isFileExist(modelPath)){
            onUnityCallError(-20, "create avatar role failed，file doesn't exist", null);
            return null;
        }

        if (uid == null || uid.isEmpty()){
            onUnityCallError(-2, "create avatar role failed，uid is invalid", null);
            return null;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("modelPath", modelPath);
        params.put("uid", uid);

        // message 5: create actor
        int ret = UnityMessageUtil.instance().syncCallUnity(5, params);
        if (ret != 0) {
            onUnityCallError(ret, "create avatar role failed", null);
            return null;
        }

        // The role object exists only after Unity answered 0; connectDataDelivery registers it
        // under its uid with UnityMessageUtil.
        MTBAvatarRoleImpl newAvatarRole = new MTBAvatarRoleImpl(uid);
        UnityMessageUtil.instance().connectDataDelivery(uid, newAvatarRole);

        return newAvatarRole;
    }

    @Override
    public int destroyAvatarRole(MTBAvatarRole mtbAvatarRole) {
        FenroRioLog.info(TAG, "destroyAvatarRole, role uid: " + mtbAvatarRole.getUid());
        if (mServiceState != 3) {
            FenroRioLog.error(TAG, "destroyAvatarRole failed，sdk is not initialized");
            return -1;
        }

        // Only roles created by this service can be released; any other implementation gets -2.
        if (mtbAvatarRole instanceof MTBAvatarRoleImpl) {
            MTBAvatarRoleImpl avatarRoleImpl = (MTBAvatarRoleImpl)mtbAvatarRole;
            return avatarRoleImpl.release();
        }
        FenroRioLog.error(TAG, "destroyAvatarRole failed, role is not MTBAvatarRoleImpl");
        return -2;
    }

    @Override
    public MTBTrackEngine getTrackEngine() {
        if (mServiceState != 3) {
            return null;
        }
        return mTrackEngineImpl;
    }

    @Override
    public int setQualityLevel(int level) {
        FenroRioLog.info(TAG, "setQualityLevel level: " + level);
        if (mServiceState != 3) {
            return -1;
        }
        // Only 0, 1 and 2 are accepted; a level of 3 returns -2 and nothing is sent.
        if (level != 0
                && level != 1
                && level != 2) {
            FenroRioLog.error(TAG, "setQualityLevel invalid param: %d", level);
            return -2;
        }

        // The track engine takes the new level before Unity is asked, so it keeps that level even
        // when message 25 returns a non-zero code.
        if (mTrackEngineImpl != null){
            mTrackEngineImpl.setQualityLevel(level);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("level", level);
        // message 25: set quality level
        return UnityMessageUtil.instance().syncCallUnity(25, params);
    }

    /**
     * Builds the init parameters from the stored config, starts UnityMessageUtil before sending
     * message 4, ignores that message's reply, and then creates and initializes the track engine.
     */
    public void onUnityInitService() {
        FenroRioLog.info(TAG, "onUnityInitService");
        // init fenrorio service
        Map<String, Object> params = new HashMap<>();
        params.put("appid", mConfig.appId);
        params.put("accessToken", mConfig.accessToken);
        params.put("AIModelPath", mConfig.AIModelPath);
        if ("full".equalsIgnoreCase("full")){
            params.put("flavorType", 0);
        }
        if ("lite".equalsIgnoreCase("full")){
            params.put("flavorType", 1);
        }

        UnityMessageUtil.instance().start();
        // sync call init fenrorio service (message 4)
        UnityMessageUtil.instance().syncCallUnity(4, params);

        mTrackEngineImpl = new MTBTrackEngineImpl();
        mTrackEngineImpl.initVenusWrapper();
    }

    /**
     * Logs the error, then calls onError on each observer with the same arguments; every caller in
     * this class passes null for extInfo.
     */
    public void onUnityCallError(int errCode, String desc, Map<String, String> extInfo) {
        FenroRioLog.error(TAG, "onError code: " + errCode + ", description: " + desc);
        for (MTBServiceEventHandler srvEventHandler : mSrvEventHandlerList) {
            srvEventHandler.onError(errCode, desc, extInfo);
        }
    }

    public void onUnityCallServiceStateChanged(int state) {
        FenroRioLog.info(TAG, "onFenroRioServiceStateChanged, state: " + state);
        // A repeated state is ignored, so observers only hear real changes; a second report of
        // state 1 notifies nobody.
        if (mServiceState == state) {
            return;
        }
        mServiceState = state;
        // The control view is added each time the state changes to 3.
        if (mServiceState == 3 && "full".equalsIgnoreCase("full")) {
            UnityPlayerMgr.instance().addControlView();
        }
        // Observers run after the field is updated, so getFenroRioServiceState already returns the
        // new state inside their callback.
        for (MTBServiceEventHandler srvEventHandler : mSrvEventHandlerList) {
            srvEventHandler.onFenroRioServiceStateChanged(state);
        }
    }
}
