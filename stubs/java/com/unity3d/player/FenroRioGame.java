/*
 * Stand-in for the game side of the Unity scene: the object "FenroRio" that takes the SDK's
 * "callId#json" messages. It renders nothing; it keeps the actors, displays, bindings and the
 * loaded beat and dance files, answers each call from that state, and logs every message it gets
 * through UnityMessageUtil.onUnityLog, as Unity's own logging reaches the SDK.
 * A beat or dance file is plain text, one time in milliseconds a line.
 */
package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

import com.fenrorio.utils.UnityMessageUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FenroRioGame {
    private static final int kOk = 0;
    private static final int kFailed = 1;

    private static final class Track {
        final List<Long> times;
        long lastProgress = -1;

        Track(List<Long> times) {
            this.times = times;
        }
    }

    private static final Map<String, String> sActors = new HashMap<>();
    private static final Set<Integer> sDisplays = new HashSet<>();
    private static final Map<Integer, String> sBindings = new HashMap<>();
    private static Track sBeatTrack = null;
    private static Track sDanceTrack = null;

    private FenroRioGame() {
    }

    /**
     * UnityMessageUtil.nativeCallUnitySync: 0 on success, else non-zero.
     */
    public static int callSync(String message) {
        int ret;
        try {
            ret = handleSync(callIdOf(message), paramsOf(message));
        } catch (Exception e) {
            ret = kFailed;
        }
        UnityMessageUtil.onUnityLog(2, "unity sync call " + message + " -> " + ret);
        return ret;
    }

    /**
     * UnityMessageUtil.nativeSyncCallUnityJson: {"errorCode":n,"data":...}.
     */
    public static String callSyncJson(String message) {
        String ret;
        try {
            int callId = callIdOf(message);
            if (callId != 31) {
                throw new IllegalArgumentException("unknown call " + callId);
            }
            // Face shape k's value is 0.5 + feature k / 100.
            JSONArray features = paramsOf(message).getJSONObject("faceShapeBin").getJSONArray("features");
            JSONArray faceShapes = new JSONArray();
            for (int i = 0; i < features.length(); i++) {
                faceShapes.put(new JSONObject().put("faceShape", i).put("value", 0.5 + features.getDouble(i) / 100));
            }
            ret = new JSONObject().put("errorCode", kOk).put("data", faceShapes.toString()).toString();
        } catch (Exception e) {
            ret = "{\"errorCode\":" + kFailed + ",\"data\":\"" + e.getMessage() + "\"}";
        }
        UnityMessageUtil.onUnityLog(2, "unity sync json call " + message + " -> " + ret);
        return ret;
    }

    /* a message is "callId#json" */
    private static int callIdOf(String message) {
        return Integer.parseInt(message.substring(0, message.indexOf('#')));
    }

    private static JSONObject paramsOf(String message) throws Exception {
        return new JSONObject(message.substring(message.indexOf('#') + 1));
    }

    private static synchronized int handleSync(int callId, JSONObject params) throws Exception {
        switch (callId) {
            case 4:   // init service
            case 17:  // deinit service
                sActors.clear();
                sDisplays.clear();
                sBindings.clear();
                sBeatTrack = null;
                sDanceTrack = null;
                String state = callId == 4 ? "{\"code\":3}" : "{\"code\":0}";
                new Handler(Looper.getMainLooper()).post(() -> UnityMessageUtil.onUnityCallNative(4, state));
                return kOk;
            case 5:   // create actor
                if (sActors.containsKey(params.getString("uid"))) {
                    return kFailed;
                }
                sActors.put(params.getString("uid"), params.optString("modelPath"));
                return kOk;
            case 6: { // destroy actor
                String uid = params.getString("uid");
                sBindings.values().remove(uid);
                return sActors.remove(uid) != null ? kOk : kFailed;
            }
            case 7:   // create display
                return sDisplays.add(params.getInt("displayIndex")) ? kOk : kFailed;
            case 8:   // release display
                sBindings.remove(params.getInt("displayIndex"));
                return sDisplays.remove(params.getInt("displayIndex")) ? kOk : kFailed;
            case 15: { // bind actor and display; an actor shows in one display at a time
                int displayIndex = params.getInt("displayIndex");
                String uid = params.getString("uid");
                if (!sDisplays.contains(displayIndex) || !sActors.containsKey(uid)) {
                    return kFailed;
                }
                sBindings.values().remove(uid);
                sBindings.put(displayIndex, uid);
                return kOk;
            }
            case 16:  // unbind
                return sBindings.remove(params.getInt("displayIndex"), params.getString("uid")) ? kOk : kFailed;
            case 10:  // start beat
                sBeatTrack = new Track(readTimes(params.getString("filePath")));
                return kOk;
            case 11:
                sBeatTrack = null;
                return kOk;
            case 12:  // start dance; no file plays none
                sDanceTrack = new Track(params.has("filePath") ? readTimes(params.getString("filePath")) : new ArrayList<>());
                return kOk;
            case 13:
                sDanceTrack = null;
                return kOk;
            case 25:  // quality level
                int level = params.getInt("level");
                return level >= 0 && level <= 2 ? kOk : kFailed;
            case 32:  // screenshot
                return screenshot(params);
            default:
                return kFailed;
        }
    }

    private static List<Long> readTimes(String filePath) throws Exception {
        List<Long> times = new ArrayList<>();
        for (String line : Files.readAllLines(new File(filePath).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                times.add(Long.parseLong(line.trim()));
            }
        }
        times.sort(null);
        return times;
    }

    /**
     * One plain colour of the width and height sent: PNG for saveType 0, JPEG for 1.
     */
    private static int screenshot(JSONObject params) throws Exception {
        int saveType = params.getInt("saveType");
        int width = params.getInt("width");
        int height = params.getInt("height");
        if (!sDisplays.contains(params.getInt("displayIndex")) || (saveType != 0 && saveType != 1)
                || width <= 0 || height <= 0) {
            return kFailed;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x3F51B5));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return ImageIO.write(image, saveType == 0 ? "png" : "jpg", new File(params.getString("savePath"))) ? kOk : kFailed;
    }

    /**
     * UnitySendMessage's messages: 1 emotions, 2 dance infos, 3 beat infos, 14 music progress,
     * 19 view size. Progress brings the SDK a beat (event 2) or dance (event 1) for every time
     * passed since the previous progress; progress that goes back starts over.
     */
    static void onNativeCallUnity(String message) {
        UnityMessageUtil.onUnityLog(2, "unity recv " + message);
        try {
            if (callIdOf(message) != 14) {
                return;
            }
            long current = paramsOf(message).getLong("current");
            List<Long> beats;
            List<Long> dances;
            synchronized (FenroRioGame.class) {
                beats = passedTimes(sBeatTrack, current);
                dances = passedTimes(sDanceTrack, current);
            }
            for (long time : beats) {
                UnityMessageUtil.onUnityCallNative(2, binOf(time));
            }
            for (long time : dances) {
                UnityMessageUtil.onUnityCallNative(1, binOf(time));
            }
        } catch (Exception e) {
            UnityMessageUtil.onUnityLog(4, "unity message failed: " + message + ", e: " + e);
        }
    }

    private static List<Long> passedTimes(Track track, long current) {
        List<Long> passed = new ArrayList<>();
        if (track == null) {
            return passed;
        }
        if (current < track.lastProgress) {
            track.lastProgress = -1;
        }
        for (long time : track.times) {
            if (time > track.lastProgress && time <= current) {
                passed.add(time);
            }
        }
        track.lastProgress = current;
        return passed;
    }

    private static String binOf(long time) throws Exception {
        String bin = Base64.getEncoder().encodeToString(String.valueOf(time).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("bin", bin).toString();
    }
}
