/*
 * Relays data between the Android host and the Unity runtime in both directions. A repeating timer
 * message polls the weakly held roles (keyed by uid) and the track callback. Each tick gathers
 * every role's emotion, beat and dance data into one JSON array per kind, reads the music
 * position, and sends both asynchronously. Calls from Unity arrive through onUnityCallNative and
 * go by event id to the registered beat or dance handler or to the weakly held service. When an
 * IPC sender is registered, outbound calls go to it, and the receiver returned by
 * registerIPCMsgDelegate runs incoming requests against the native bridge in that process. start
 * and stop create and end the worker thread; enableTimer rebuilds the thread if needed, and
 * checkTimer ends the tick chain once nothing is left to poll.
 */
package com.fenrorio.utils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import com.fenrorio.MTBFaceEmotion;
import com.fenrorio.MTBMsgDelegate;
import com.fenrorio.MTBMusicBeatInfo;
import com.fenrorio.MTBMusicDanceInfo;
import com.fenrorio.MTBTrackEngine;
import com.fenrorio.bean.MTBResponse;
import com.fenrorio.impl.FenroRioServiceImpl;
import com.fenrorio.log.FenroRioLog;
import com.fenrorio.unity.IDataDelivery;
import com.fenrorio.unity.ITrackEngineDelegate;
import com.fenrorio.view.UnityPlayerMgr;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges the native side and Unity. Calls to Unity go to object "FenroRio", method
 * "NativeCallUnity", as "callId#json". While an IPC sender is registered, every call goes through
 * it instead. A timer on its own HandlerThread polls the registered roles and the music progress.
 */
public final class UnityMessageUtil implements Handler.Callback {
    private static final String TAG = "UnityMessageUtil";
    private static final String kUnityObjName = "FenroRio";
    private static final String kUnityFunMethod = "NativeCallUnity";

    // 生命周期
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * True while a chain of timer messages is scheduled. enableTimer uses getAndSet, so only the
     * call that finds it idle posts a tick, and two chains never poll in parallel at double rate.
     */
    private final AtomicBoolean mThreadActive = new AtomicBoolean(false);
    /**
     * Delay in milliseconds between ticks, also passed to the track callback when asking for the
     * current position. It is volatile because callers set it while the worker thread reads it.
     */
    private volatile long mTimerDelayMs = 40;

    private static UnityMessageUtil mInstance = null;

    private UnityMessageUtil() {
    }

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static UnityMessageUtil instance() {
        if (mInstance == null) {
            mInstance = new UnityMessageUtil();
        }

        return mInstance;
    }

    public void start() {
        this.startThread();
    }

    /**
     * quitSafely lets messages that are already due run, but it drops the pending delayed tick, so
     * the timer chain ends with the thread. Beat and dance registrations and the track callback
     * are not cleared here.
     */
    public void stop() {
        mRoleDeliveryMap.clear();

        this.stopThread();
    }

    private void startThread() {
        FenroRioLog.info(TAG, "start fenrorio-unity thread");

        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("fenrorio-unity");
            // On versions before P the thread keeps the HandlerThread default priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mHandlerThread.setPriority(Thread.NORM_PRIORITY);
            }
            mHandlerThread.start();
        }

        FenroRioLog.info(TAG, "start thread end");
    }

    private void stopThread() {
        FenroRioLog.info(TAG, "stop fenrorio-unity thread");

        // Reset before quitting so that the next enableTimer posts a fresh tick instead of
        // assuming that one is still scheduled.
        mThreadActive.set(false);

        if (mHandlerThread != null) {
            try {
                mHandlerThread.quitSafely();
            } catch (Exception e) {
                FenroRioLog.error(TAG, "stopThread error, e: " + e);
                Thread.currentThread().interrupt();
            }
            // Both are cleared so that enableTimer builds a new thread and a handler bound to the
            // new looper, because a handler on the quit looper would deliver nothing.
            mHandlerThread = null;
            mHandler = null;

            FenroRioLog.info(TAG, "stop fenrorio-unity thread end");
        }

    }

    /**
     * Synchronized with checkTimer, so the active flag and the decision to post or stop ticking
     * change together.
     */
    private synchronized void enableTimer() {
        if (!mThreadActive.getAndSet(true)) {
            // 如果线程未启动或线程未正常启动，则去启动线程
            if (mHandlerThread == null) {
                FenroRioLog.error(TAG, "enableTimer, handler thread is null, restart thread");
                this.startThread();
            }

            if (mHandler == null) {
                // 获取线程中的handler
                FenroRioLog.info(TAG, "create timer handler");
                // This handler runs handleMessage on the worker thread, so all polling and the
                // sends it triggers happen there and not on the caller's thread.
                mHandler = new Handler(mHandlerThread.getLooper(), this);
            }

            // 发起延时消息
            Message message = Message.obtain();
            message.what = UnityHandlerEvent.kThreadTimer;
            // The first tick runs one interval after enabling, which is 40 ms unless
            // setTimerInterval changed it.
            mHandler.sendMessageDelayed(message, mTimerDelayMs);
        }
    }

    /**
     * Runs at the end of each tick on the worker thread. It either ends the chain by clearing the
     * flag, so that the next connect or register call restarts it, or it posts the next tick.
     */
    private synchronized void checkTimer() {
        // 如果timer没有可以处理的任务，则关闭timer
        if (mRoleDeliveryMap.isEmpty() && !mBeatHandlerActive.get() && !mDanceHandlerActive.get()) {
            FenroRioLog.info(TAG, "timer does not need to work");
            mThreadActive.set(false);
        } else {
            Message message = Message.obtain();
            message.what = UnityHandlerEvent.kThreadTimer;
            Handler handler = this.mHandler;
            if (handler != null) {
                handler.sendMessageDelayed(message, this.mTimerDelayMs);
            } else {
                FenroRioLog.warn(TAG, "timer works failed, the handler is null");
            }
        }
    }

    // 角色信息集合
    private final ConcurrentHashMap<String, WeakReference<IDataDelivery>> mRoleDeliveryMap = new ConcurrentHashMap<>();

    /**
     * Registering the same uid again replaces the previous delivery. The caller must keep its own
     * strong reference to the delivery, because a collected delivery is skipped on every tick.
     */
    public void connectDataDelivery(String uid, IDataDelivery dataDelivery) {
        mRoleDeliveryMap.put(uid, new WeakReference<>(dataDelivery));
        this.enableTimer();
    }

    public void disconnectDataDelivery(String uid) {
        // Does not stop the timer itself; checkTimer on the next tick ends it once no roles or
        // handlers remain.
        mRoleDeliveryMap.remove(uid);
    }

    private static final class UnityHandlerEvent {
        public static final int kThreadTimer = 1000;
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UnityHandlerEvent.kThreadTimer:
                // Polling runs before rescheduling, so the next tick starts one interval after
                // this one finishes. The real period is therefore the interval plus the polling
                // time.
                this.pollAllRoleData();
                this.pollMusicPlayProgress();
                this.checkTimer();
                break;
            default:
                FenroRioLog.error(TAG, "invalid msg what: " + msg.what);
        }
        // Returning false lets Handler.handleMessage run as well; on this plain Handler that does
        // nothing.
        return false;
    }

    // 关于unity中的音乐信息
    private WeakReference<ITrackEngineDelegate> mTrackMsgCallback = null;

    public void setTrackCallback(ITrackEngineDelegate callback) {
        // Held weakly, so progress polling silently stops once the callback object is collected.
        mTrackMsgCallback = new WeakReference<>(callback);
    }

    public void setTimerInterval(long interval) {
        // Takes effect on the next tick scheduled. The value is not range checked, and a zero or
        // negative delay makes sendMessageDelayed deliver the tick without waiting.
        mTimerDelayMs = interval;
    }

    private void pollMusicPlayProgress() {
        ITrackEngineDelegate trackMsgCallback = mTrackMsgCallback != null ? mTrackMsgCallback.get() : null;
        if (trackMsgCallback == null) {
            return;
        }

        // 获取音乐进度信息
        int currentMs = trackMsgCallback.getMusicCurrentPlayProgress(this.mTimerDelayMs);
        int totalMs = trackMsgCallback.getMusicTotalPlayProgress();
        // Positions that are not positive, or that are past the total, are not sent. For example,
        // current 0 before playback or current 1200 with total 1000 is dropped, while current 1000
        // with total 1000 is sent.
        if (currentMs <= 0 || totalMs < currentMs) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("current", currentMs);
            jsonObject.put("total", totalMs);

            // 发送信息给unity
            this.asyncCallUnity(14, jsonObject);
        } catch (Exception e) {
            FenroRioLog.error(TAG, "updateMusicPlayProgress put json failed: " + e);
        }
    }

    /**
     * Sends at most one call per kind per tick, covering all roles, instead of one call per role.
     * Emotion entries carry base64 of the serialized binary and two timestamps, while beat and
     * dance strings are passed through unchanged under "bin".
     */
    private void pollAllRoleData() {
        if (mRoleDeliveryMap.isEmpty()) { // 没有角色加入直接返回
            return;
        }

        // 需要回调的数据
        JSONArray emotionJsonArr = null, beatJsonArr = null, danceJsonArr = null;

        for (Map.Entry<String, WeakReference<IDataDelivery>> role : mRoleDeliveryMap.entrySet()) {
            // A cleared reference is skipped here but stays in the map.
            IDataDelivery roleStrongRef = role.getValue().get();
            if (roleStrongRef == null) {
                continue;
            }

            Map<String, Object> kvMap = new HashMap<>();

            // 表情数据
            MTBFaceEmotion emotionData = roleStrongRef.pullEmotionData();
            if (emotionData != null) {
                // NO_WRAP keeps the base64 text on one line, without embedded newlines.
                kvMap.put("bin", Base64.encodeToString(emotionData.serializeToBin(), Base64.NO_WRAP));
                kvMap.put("uid", role.getKey());
                kvMap.put("frameTs", emotionData.mFrameTs);
                kvMap.put("venusTs", emotionData.mVenusTs);

                if (emotionJsonArr == null) {
                    emotionJsonArr = new JSONArray();
                }

                emotionJsonArr.put(this.transMapToJSON(kvMap));
            }

            // 节拍数据
            kvMap = new HashMap<>();
            String beatData = roleStrongRef.pullMusicBeatData();
            if (beatData != null && beatData.length() != 0) {
                kvMap.put("bin", beatData);
                kvMap.put("uid", role.getKey());

                if (beatJsonArr == null) {
                    beatJsonArr = new JSONArray();
                }

                beatJsonArr.put(this.transMapToJSON(kvMap));
            }

            // 舞蹈数据
            kvMap = new HashMap<>();
            String danceData = roleStrongRef.pullMusicDanceData();
            if (danceData != null && danceData.length() != 0) {
                kvMap.put("uid", role.getKey());
                kvMap.put("bin", danceData);

                if (danceJsonArr == null) {
                    danceJsonArr = new JSONArray();
                }

                danceJsonArr.put(this.transMapToJSON(kvMap));
            }
        }

        try {
            // 发送表情数据给unity
            if (emotionJsonArr != null && emotionJsonArr.length() != 0) {
                JSONObject emotionCallJson = new JSONObject();
                emotionCallJson.put("emotions", emotionJsonArr);
                asyncCallUnity(1, emotionCallJson);
            }

            // 发送beat数据给unity
            if (beatJsonArr != null && beatJsonArr.length() != 0) {
                JSONObject beatCallJson = new JSONObject();
                beatCallJson.put("infos", beatJsonArr);
                asyncCallUnity(3, beatCallJson);
            }

            // 发送dance数据给unity
            if (danceJsonArr != null && danceJsonArr.length() != 0) {
                JSONObject danceCallJson = new JSONObject();
                danceCallJson.put("infos", danceJsonArr);
                asyncCallUnity(2, danceCallJson);
            }
        } catch (Exception e) {
            FenroRioLog.error(TAG, "put json msg failed: " + e.toString());
        }
    }

    /**
     * For example, callId 14 with {"current":500,"total":1000} becomes
     * 14#{"current":500,"total":1000}.
     */
    private static String formatEventStr(int callId, String msg) {
        return (callId + "#" + msg);
    }

    /**
     * Each entry is put separately, so a value that JSONObject rejects, such as a NaN double, is
     * logged and left out while the other keys are kept.
     */
    private JSONObject transMapToJSON(Map<String, Object> kvMap) {
        JSONObject jsonObject = new JSONObject();

        // 组合成json消息，把要传的数据放到json里
        for (Map.Entry<String, Object> entry : kvMap.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                FenroRioLog.error(TAG, "syncCallUnity put failed"
                        + ", key: " + entry.getKey()
                        + ", value: " + entry.getValue()
                        + ", exception: " + e.toString());
            }
        }

        return jsonObject;
    }

    /**
     * In IPC mode the call is sent as type 1, and the receiver in the other process passes it to
     * UnitySendMessage there. UnitySendMessage only queues the message, and Unity handles it later
     * on its own thread.
     */
    public void asyncCallUnity(int callId, JSONObject jsonObject) {
        // ipc下异步处理
        if (mIpcSender != null) {
            mIpcSender.sendMsgAsync(1, callId, jsonObject.toString());
            return;
        }

        if (jsonObject.toString().length() == 0) {
            return;
        }

        if ("full".equalsIgnoreCase("lite")) {
            boolean isPlayerActive = UnityPlayerMgr.instance().getPlayerActive();
            int playerState = UnityPlayerMgr.instance().getPlayerState();

            if (isPlayerActive && playerState == 1) {
                UnityPlayer.UnitySendMessage(kUnityObjName, kUnityFunMethod, formatEventStr(
                        callId, jsonObject.toString()));
            }
        } else {
            UnityPlayer.UnitySendMessage(kUnityObjName, kUnityFunMethod, formatEventStr(
                    callId, jsonObject.toString()));
        }
    }

    /**
     * The IPC path wraps whatever string the other side returns. The direct path wraps the JSON
     * string from the native call, which is empty if the native call failed with an Error.
     */
    public MTBResponse syncCallUnityMTBResponse(int callId, Map<String, Object> kvMap) {
        if (mIpcSender != null) {
            return new MTBResponse(mIpcSender.sendMsgSync(1, callId, this.transMapToJSON(kvMap).toString()));
        }

        if ("full".equalsIgnoreCase("lite")) {
            boolean isPlayerActive = UnityPlayerMgr.instance().getPlayerActive();
            int playerState = UnityPlayerMgr.instance().getPlayerState();

            if (isPlayerActive && playerState == 1) {
                // 组合成json消息，把要传的数据放到json里
                JSONObject jsonObject = this.transMapToJSON(kvMap);

                return new MTBResponse(nativeSyncCallUnityJsonWrapper(formatEventStr(callId, jsonObject.toString())));
            } else {
                MTBResponse resultResponse = new MTBResponse();
                resultResponse.errorCode = -5;
                return resultResponse;
            }
        } else {
            // 组合成json消息，把要传的数据放到json里
            JSONObject jsonObject = this.transMapToJSON(kvMap);

            return new MTBResponse(nativeSyncCallUnityJsonWrapper(formatEventStr(callId, jsonObject.toString())));
        }
    }

    /**
     * Returns a status code. In IPC mode the reply is expected as {"ret": n}, the form built by
     * the receiver's onRecvMsgSync; a reply that cannot be parsed or lacks "ret" yields -5. In
     * direct mode the native code is returned, or -5 if the native call throws an Error.
     */
    public int syncCallUnity(int callId, Map<String, Object> kvMap) {
        int ret = 0;

        // 如果是ipc模式下
        if (mIpcSender != null) {
            // 进行同步调用
            String ipcMsgRet = mIpcSender.sendMsgSync(1, callId, this.transMapToJSON(kvMap).toString());

            try {
                JSONObject jsonObject = new JSONObject(ipcMsgRet);
                ret = jsonObject.getInt("ret");
            } catch (Exception e) {
                FenroRioLog.error(TAG, "syncCallUnity new json failed evtId: %d, e: %s, msg: %s", callId, e, ipcMsgRet);
                ret = -5;
            }
        } else {
            if ("full".equalsIgnoreCase("lite")) {
                boolean isPlayerActive = UnityPlayerMgr.instance().getPlayerActive();
                int playerState = UnityPlayerMgr.instance().getPlayerState();

                if (isPlayerActive && playerState == 1) {
                    ret = nativeCallUnitySyncWrapper(formatEventStr(callId, this.transMapToJSON(kvMap).toString()));
                }
            } else {
                ret = nativeCallUnitySyncWrapper(formatEventStr(callId, this.transMapToJSON(kvMap).toString()));
            }
        }

        return ret;
    }

    // beat、dance事件处理
    private static final Object mConsumerLock = new Object();

    // 启动状态
    private static final AtomicBoolean mBeatHandlerActive = new AtomicBoolean(false);
    /**
     * These flags are kept apart from the handler fields so that checkTimer can read them without
     * taking the lock.
     */
    private static final AtomicBoolean mDanceHandlerActive = new AtomicBoolean(false);

    // handler
    private static MTBTrackEngine.TrackMusicBeatHandler mBeatConsumerHandler = null;
    private static MTBTrackEngine.TrackMusicDanceHandler mDanceConsumerHandler = null;

    // 外部注册轨迹回调
    public void registerBeatHandler(MTBTrackEngine.TrackMusicBeatHandler handler) {
        // The flag is set before the handler and before enableTimer, so a checkTimer running at
        // the same moment on the worker thread keeps the chain alive.
        mBeatHandlerActive.set(true);

        synchronized (mConsumerLock) {
            mBeatConsumerHandler = handler;
        }

        // 启动定时函数去进行轮询
        this.enableTimer();
    }

    // 取消注册轨迹回调
    public void unRegisterBeatHandler() {
        // Sends a reset beat info before dropping the handler, so the consumer discards its last
        // state. Because this runs under the lock, no beat data from Unity can be delivered after
        // the reset.
        synchronized (mConsumerLock) {
            if (mBeatConsumerHandler != null) {
                // 反注册时，把轨迹信息重置
                MTBMusicBeatInfo beatInfo = new MTBMusicBeatInfo();
                beatInfo.resetMusicBeatInfo();
                mBeatConsumerHandler.onRecvTrackBetaInfo(beatInfo);
            }

            mBeatConsumerHandler = null;
        }

        // Cleared last; the next checkTimer may then end the timer if nothing else needs it.
        mBeatHandlerActive.set(false);
    }

    // 外部注册舞蹈回调
    public void registerDanceHandler(MTBTrackEngine.TrackMusicDanceHandler handler) {
        mDanceHandlerActive.set(true);

        synchronized (mConsumerLock) {
            mDanceConsumerHandler = handler;
        }

        // 启动定时函数去进行轮询
        this.enableTimer();
    }

    // 取消注册舞蹈回调
    public void unRegisterDanceHandler() {
        // Same reset then clear sequence as for beats, under the same lock.
        synchronized (mConsumerLock) {
            if (mDanceConsumerHandler != null) {
                // 反注册时，把舞蹈信息重置
                MTBMusicDanceInfo danceInfo = new MTBMusicDanceInfo();
                danceInfo.resetMusicDanceInfo();
                mDanceConsumerHandler.onRecvTrackDanceInfo(danceInfo);
            }

            mDanceConsumerHandler = null;
        }

        mDanceHandlerActive.set(false);
    }

    // unity日志
    public static void onUnityLog(int logLevel, String msg) {
        // Unity levels 0 to 4 map to trace through error; any other level is logged as info. The
        // tag is empty.
        switch (logLevel) {
            case 0:
                FenroRioLog.trace("", msg);
                break;
            case 1:
                FenroRioLog.debug("", msg);
                break;
            case 2:
                FenroRioLog.info("", msg);
                break;
            case 3:
                FenroRioLog.warn("", msg);
                break;
            case 4:
                FenroRioLog.error("", msg);
                break;
            default:
                FenroRioLog.info("", msg);
                break;
        }
    }

    /**
     * In IPC mode the event is forwarded as type 0, and the receiver in the other process hands it
     * to onCallbackUnityMsg there. The result is always 0, whatever happens to the event.
     */
    public static int onUnityCallNative(int event, String jsonStr) {
        if (mIpcSender != null) {
            // ipc模式下同步转发
            mIpcSender.sendMsgSync(0, event, jsonStr);
        } else {
            // 非ipc模式下直接处理
            onCallbackUnityMsg(event, jsonStr);
        }

        return 0;
    }

    /**
     * Inbound ids are: 1 dance data, 2 beat data, 3 error report, 4 service state. These differ
     * from the outbound ids, where 2 is dance and 3 is beat. Text that is not valid JSON, or a
     * missing "bin", "code" or "message" key, throws and is logged by the outer catch.
     */
    private static void onCallbackUnityMsg(int what, String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            switch (what) {
                case 1: {
                    String danceBase64Str = jsonObject.getString("bin");
                    if (danceBase64Str != null && danceBase64Str.length() != 0) {
                        synchronized (mConsumerLock) {
                            if (mDanceConsumerHandler != null) {
                                MTBMusicDanceInfo danceInfo = new MTBMusicDanceInfo();
                                danceInfo.mMusicInfoBase64Str = danceBase64Str;
                                mDanceConsumerHandler.onRecvTrackDanceInfo(danceInfo);
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    String beatBase64Str = jsonObject.getString("bin");
                    if (beatBase64Str != null && beatBase64Str.length() != 0) {
                        synchronized (mConsumerLock) {
                            if (mBeatConsumerHandler != null) {
                                MTBMusicBeatInfo beatInfo = new MTBMusicBeatInfo();
                                beatInfo.mBeatInfoBase64Str = beatBase64Str;
                                mBeatConsumerHandler.onRecvTrackBetaInfo(beatInfo);
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // unity异常回调
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");
                    // optString returns an empty string when "info" is absent, so infoMap stays
                    // empty.
                    String errInfo = jsonObject.optString("info");
                    HashMap<String, String> infoMap = new HashMap<>();
                    try {
                        if (errInfo != null && errInfo.length() != 0) {
                            JSONObject infoJsonObject = new JSONObject(errInfo);
                            Iterator<String> keysIterator = infoJsonObject.keys();
                            while (keysIterator.hasNext()) {
                                String key = keysIterator.next();
                                String value = infoJsonObject.getString(key);
                                infoMap.put(key, value);
                            }
                        }
                    } catch (Exception e) {
                        FenroRioLog.error(TAG, "onCallbackUnityMsg new json object failed, e: %s", e);
                    }

                    // 通知服务错误信息
                    if (mFenroRioServiceRef != null && mFenroRioServiceRef.get() != null) {
                        mFenroRioServiceRef.get().onUnityCallError(code, message, infoMap);
                    }
                    break;
                }
                case 4: {
                    // The new state is read from the "code" key.
                    int state = jsonObject.getInt("code");
                    if (mFenroRioServiceRef != null && mFenroRioServiceRef.get() != null) {
                        mFenroRioServiceRef.get().onUnityCallServiceStateChanged(state);
                    }
                    break;
                }
                default:
                    FenroRioLog.error(TAG, "onUnityCallback don't finish event, id: %d, param: %s", what, info);
            }
        } catch (Exception e) {
            FenroRioLog.error(TAG, "unity error info put json failed, event id: %d, json: %s, e: %s", what, info, e);
        }
    }

    /**
     * Held weakly, so once the service is collected, error and state events are dropped and the
     * ready callback is skipped.
     */
    private static WeakReference<FenroRioServiceImpl> mFenroRioServiceRef = null;

    public static void setFenroRioServiceReference(FenroRioServiceImpl fenroRioService) {
        FenroRioLog.info(TAG, "setFenroRioServiceReference: impl: " + fenroRioService);
        mFenroRioServiceRef = new WeakReference<>(fenroRioService);
    }

    /* 存在metabolt的ipc代理 */
    private static MTBMsgDelegate.MTBReceiver mIpcReceiver = null;
    private static MTBMsgDelegate.MTBSender mIpcSender = null;

    /**
     * Each call replaces the sender, but the receiver is created once and reused; it reads only
     * static state, so it stays valid for a new sender.
     */
    public static MTBMsgDelegate.MTBReceiver registerIPCMsgDelegate(MTBMsgDelegate.MTBSender ipcSender) {
        FenroRioLog.info(TAG, "registerIPCMsgDelegate sender: " + ipcSender);
        mIpcSender = ipcSender;
        if (mIpcReceiver == null) {
            mIpcReceiver = new MTBMsgDelegate.MTBReceiver() {
                @Override
                public String onRecvMsgSync(int type, int msgId, String msg) {
                    // 对于高频事件不输出
                    if (msgId != 1 && msgId != 2) {
                        FenroRioLog.info(TAG, "onRecvMsgSync type: %d, msgId: %d, msg: %s", type, msgId, msg);
                    }

                    int ret = 0;
                    String jsonStringRet = "";
                    // Type 0 is an event from Unity in the other process, and id 5 is the ready
                    // signal sent by onUnityReady. Type 1 is a request to call Unity in this
                    // process.
                    if (type == 0) {
                        if (msgId == 5) {
                            // 如果都初始化完毕就可以调用其他函数了
                            initUnityReady();
                        } else {
                            onCallbackUnityMsg(msgId, msg);
                        }
                    } else if (type == 1) {
                        // 这几个事件需要返回json结果
                        if (msgId == 23 || msgId == 31 || msgId == 29) {
                            jsonStringRet = nativeSyncCallUnityJsonWrapper(formatEventStr(msgId, msg));
                        } else {
                            ret = nativeCallUnitySyncWrapper(formatEventStr(msgId, msg));
                        }
                    }

                    if (jsonStringRet.isEmpty()) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("ret", ret);
                        } catch (Exception e) {
                            FenroRioLog.error(TAG, "onRecvMsgSync, put json failed, e: %s," +
                                    " type: %d, msgId: %d, msg: %s", e, type, msgId, msg);
                        }

                        jsonStringRet = jsonObject.toString();
                    }

                    FenroRioLog.debug(TAG, "onRecvMsgSync, type: %d, msgId: %d, json ret: %s",
                            type, msgId, jsonStringRet);
                    return jsonStringRet;
                }

                @Override
                public void onRecvMsgAsync(int type, int msgId, String msg) {
                    // Only type 1 asynchronous messages are delivered, straight to Unity; other
                    // types are logged and dropped.
                    if (type == 1) {
                        UnityPlayer.UnitySendMessage(kUnityObjName, kUnityFunMethod, formatEventStr(msgId, msg));
                    } else {
                        FenroRioLog.error(TAG, "onRecvMsgAsync error msg, type: %d, id: %d, msg: %s", type, msgId, msg);
                    }
                }
            };

        }

        return mIpcReceiver;
    }

    public static int unRegisterIPCMsgDelegate() {
        FenroRioLog.info(TAG, "unRegisterIPCMsgDelegate");
        // Clearing the sender sends later calls directly to Unity. Dropping the receiver means the
        // next registration builds a new one.
        mIpcSender = null;
        mIpcReceiver = null;

        return 0;
    }

    /**
     * Catches only Error, such as UnsatisfiedLinkError when the native method is not bound, and
     * turns it into -5.
     */
    private static int nativeCallUnitySyncWrapper(String information) {
        int result = -1;
        try {
            result = nativeCallUnitySync(information);
        } catch (Error e) {
            FenroRioLog.error(TAG, "nativeCallUnitySyncWrapper error: %s", e);
            result = -5;
        }

        return result;
    }

    /**
     * Returns an empty string when the native call throws an Error.
     */
    private static String nativeSyncCallUnityJsonWrapper(String information) {
        String result = "";
        try {
            result = nativeSyncCallUnityJson(information);
        } catch (Error e) {
            FenroRioLog.error(TAG, "nativeSyncCallUnityJsonWrapper error: %s", e);
        }

        return result;
    }

    private static native int nativeCallUnitySync(String information); // return code
    private static native String nativeSyncCallUnityJson(String information); // 返回json字符串

    // unity初始化完毕回调
    private static boolean mUnityReady = false;

    /**
     * In IPC mode the other process is told first with type 0, id 5, so both sides run
     * initUnityReady.
     */
    public static void onUnityReady() {
        FenroRioLog.info(TAG, "onUnityReady");
        // 处理ipc的消息
        if (mIpcSender != null) {
            mIpcSender.sendMsgSync(0, 5, "");
        }

        initUnityReady();
    }

    /**
     * The service callback runs before the flag is set, so isUnityReady still reads false during
     * onUnityInitService.
     */
    private static void initUnityReady() {
        if (mFenroRioServiceRef != null && mFenroRioServiceRef.get() != null) {
            mFenroRioServiceRef.get().onUnityInitService();
        }
        // This static flag is set once and is not reset by stop.
        mUnityReady = true;
    }

    public boolean isUnityReady() {
        return mUnityReady;
    }
}
