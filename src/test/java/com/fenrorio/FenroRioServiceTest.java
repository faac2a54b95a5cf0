/*
 * Drives FenroRioServiceImpl through its public calls and checks three traces that the base class
 * collects: return codes, the states and errors its observer records, and the Unity log lines that
 * unityGot counts. Most tests begin with startService, and the base's @After unInits any service
 * still in state 3. Unity traffic is matched by "sync call N#" or "recv N#" plus the parts it must
 * carry, so these tests depend on the message numbers: 4 carries the appid, 5 and 6 create and
 * destroy a role, 7 and 8 add and drop a display, and 25 sets the quality level.
 */
package com.fenrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.fenrorio.impl.MTBAvatarViewImpl;
import com.fenrorio.utils.UnityMessageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenroRioServiceTest extends FenroRioTestBase {
    @Test
    public void serviceRunsAndStops() throws Exception {
        // startService has already asserted a 0 return and state 3; the list shows the observer
        // was also told 1 on the way there.
        startService();
        assertEquals(List.of(1, 3), states);
        assertNotNull(service.getTrackEngine());
        // Exactly one sync call 4 carried the appid that config() set and got 0 back.
        assertEquals(1, unityGot("sync call 4#", "\"appid\":\"app\"", "-> 0"));
        // Level 2 is info, as SdkRulesTest shows, so at least one info line under the service's
        // own tag reached the callback set in the base class.
        assertTrue(logLines.stream().anyMatch(line -> line.startsWith("2|FenroRioServiceImpl|")));

        // Mode 1 is the video mode, since audioBecomesEmotionsInAudioModeOnly refuses video data
        // in mode 0; the emotions are kept so the last one can be checked after unInit.
        List<MTBFaceEmotion> emotions = new ArrayList<>();
        assertEquals(0, service.getTrackEngine().startTrackFaceEmotion(1, emotions::add));
        assertTrue(logLines.stream().anyMatch(line -> line.startsWith("2|VenusLog|[venus]")));
        assertEquals(0, service.getTrackEngine().startFaceShapePreviewDetection(result -> { }));
        // unInit runs while both trackers are started, so it must stop them: the last emotion
        // handed out is a reset, and no thread named FaceSyncThread is left alive.
        assertEquals(0, service.unInit());
        assertTrue("tracking stops with a reset", emotions.get(emotions.size() - 1).isReset());
        assertTrue("no tracking thread is left", Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("FaceSyncThread")));
        // Teardown pauses the Unity player exactly once and sends sync call 17, which returns 0.
        assertEquals(1, unityGot("unity player pause"));
        assertEquals(1, unityGot("sync call 17#", "-> 0"));
        // State 0 reaches the observer only after time passes, so waitFor lets the main looper run
        // before the full 1, 3, 0 sequence is checked.
        waitFor(20);
        assertEquals(List.of(1, 3, 0), states);
        // Once torn down, the engine getter returns null and a second unInit returns -1.
        assertNull(service.getTrackEngine());
        assertEquals(-1, service.unInit());
    }

    @Test
    public void badConfigsAreRejected() throws Exception {
        // Each step adds a fault and keeps the earlier ones, so the codes also show the order of
        // checks: a missing lipsync file or a missing models config gives -20, and an empty path
        // gives -2. A null token gives -40 while the path is still empty, so the token is checked
        // first. An empty appId then gives -2 ahead of both.
        MTBServiceConfig config = config("lipsync.bin");
        assertEquals(-20, service.initWithConfig(config));
        config.AIModelPath = config.AIModelPath + ".missing";
        assertEquals(-20, service.initWithConfig(config));
        config.AIModelPath = "";
        assertEquals(-2, service.initWithConfig(config));
        config.accessToken = null;
        assertEquals(-40, service.initWithConfig(config));
        config.appId = "";
        assertEquals(-2, service.initWithConfig(config));
        // No refusal changed the state or reached the observer.
        assertEquals(0, service.getFenroRioServiceState());
        assertTrue(states.isEmpty());
    }

    @Test
    public void viewsShowRolesAndTakeScreenshots() throws Exception {
        startService();
        String model = write("avatar.bundle", "avatar");
        MTBAvatarViewImpl first = (MTBAvatarViewImpl) service.createAvatarView(activity);
        MTBAvatarViewImpl second = (MTBAvatarViewImpl) service.createAvatarView(activity);
        // Two live views get different display indices, and Unity receives sync call 7 with the
        // first view's index.
        assertNotEquals(first.mDisplayIndex, second.mDisplayIndex);
        assertEquals(1, unityGot("sync call 7#", "\"displayIndex\":" + first.mDisplayIndex, "-> 0"));
        // The view has no SurfaceView child until it is attached to a window, so the capture
        // returns -5.
        assertEquals("no surface view before a window", -5, first.captureScreenshot(0, tmp.getRoot() + "/none.png"));

        // Attaching the view and letting the looper run creates the SurfaceView as child 0. Faking
        // its surface callback hands the Surface to Unity for that display, and after a short wait
        // recv 19 carries the 320x240 size.
        activity.setContentView(first);
        waitFor(20);
        SurfaceView surfaceView = (SurfaceView) first.getChildAt(0);
        surfaceChanged(surfaceView, 320, 240);
        assertEquals(1, unityGot("unity display " + first.mDisplayIndex + " surface: Surface"));
        waitFor(20);
        assertEquals(1, unityGot("recv 19#", "\"width\":320", "\"height\":240"));

        // Creating role r1 is sync call 5; binding it to the first view is sync call 15 with the
        // uid and that view's index.
        MTBAvatarRole role = service.createAvatarRole(model, "r1");
        assertEquals(1, unityGot("sync call 5#", "\"uid\":\"r1\"", "-> 0"));
        assertEquals(0, first.setAvatarRole(role));
        assertEquals(1, unityGot("sync call 15#", "\"uid\":\"r1\"", "\"displayIndex\":" + first.mDisplayIndex, "-> 0"));
        // Binding the role to the second view succeeds and leaves the first view with no role;
        // setting null on the second view then sends sync call 16 with its index.
        assertEquals("rebound to another view", 0, second.setAvatarRole(role));
        assertNull(first.getAvatarRole());
        assertEquals(0, second.setAvatarRole(null));
        assertEquals(1, unityGot("sync call 16#", "\"uid\":\"r1\"", "\"displayIndex\":" + second.mDisplayIndex, "-> 0"));

        // Save types 0 and 1 each write a file that ImageIO reads back at the SurfaceView's size;
        // type 2 and a null path are refused with -2.
        for (int saveType = 0; saveType <= 1; saveType++) {
            File shot = new File(tmp.getRoot(), "shot" + saveType);
            assertEquals(0, first.captureScreenshot(saveType, shot.getPath()));
            BufferedImage image = ImageIO.read(shot);
            assertEquals(surfaceView.getWidth(), image.getWidth());
            assertEquals(surfaceView.getHeight(), image.getHeight());
        }
        assertEquals(-2, first.captureScreenshot(2, tmp.getRoot() + "/bad.png"));
        assertEquals(-2, first.captureScreenshot(0, null));

        // The index is read first because destroying the view sends sync call 8 with it; the next
        // view created gets that index back.
        int index = first.mDisplayIndex;
        assertEquals(0, service.destroyAvatarView(first));
        assertEquals(1, unityGot("sync call 8#", "\"displayIndex\":" + index, "-> 0"));
        MTBAvatarViewImpl third = (MTBAvatarViewImpl) service.createAvatarView(activity);
        assertEquals("the index is recycled", index, third.mDisplayIndex);
        assertEquals(0, service.destroyAvatarView(third));
        assertEquals(0, service.destroyAvatarView(second));
        // Destroying the role sends sync call 6 with its uid, and no error reached the observer
        // during the whole test.
        assertEquals(0, service.destroyAvatarRole(role));
        assertEquals(1, unityGot("sync call 6#", "\"uid\":\"r1\"", "-> 0"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void viewsBeyondTheLastDisplayAreRefused() throws Exception {
        startService();
        List<MTBAvatarView> views = new ArrayList<>();
        // Views are created until one comes back null: exactly seven succeed, and the eighth
        // reports one observer error with code -2.
        for (MTBAvatarView view; (view = service.createAvatarView(activity)) != null; ) {
            views.add(view);
        }
        assertEquals(7, views.size());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("-2 "));
        for (MTBAvatarView view : views) {
            assertEquals(0, service.destroyAvatarView(view));
        }
        // After every view is destroyed, creation works again, so freed indices are reused.
        MTBAvatarView freed = service.createAvatarView(activity);
        assertNotNull(freed);
        assertEquals(0, service.destroyAvatarView(freed));
    }

    @Test
    public void rolesAreCheckedCreatedAndDestroyed() throws Exception {
        startService();
        String model = write("avatar.bundle", "avatar");
        // Each refusal returns null and reports one error: a missing or null model path gives -20,
        // an empty uid -2, and Unity's refusal of a uid it already holds surfaces as 1.
        assertNull(service.createAvatarRole(model + ".missing", "r1"));
        assertNull(service.createAvatarRole(null, "r1"));
        assertNull(service.createAvatarRole(model, ""));
        MTBAvatarRole role = service.createAvatarRole(model, "r1");
        assertEquals("r1", role.getUid());
        assertNull("Unity refuses a uid it has", service.createAvatarRole(model, "r1"));
        assertEquals(List.of("-20", "-20", "-2", "1"), errors.stream().map(e -> e.split(" ")[0]).toList());
        // The first destroy returns 0; a second destroy of the same role returns nonzero.
        assertEquals(0, service.destroyAvatarRole(role));
        assertNotEquals("destroyed already", 0, service.destroyAvatarRole(role));
    }

    @Test
    public void qualityLevelsGoToUnity() throws Exception {
        startService();
        // Levels 0 to 2 each go out as sync call 25 with that level; level 3 returns -2 and never
        // reaches Unity.
        for (int level = 0; level <= 2; level++) {
            assertEquals(0, service.setQualityLevel(level));
            assertEquals(1, unityGot("sync call 25#", "\"level\":" + level, "-> 0"));
        }
        assertEquals(-2, service.setQualityLevel(3));
        assertEquals(0, unityGot("sync call 25#", "\"level\":3"));
    }

    @Test
    public void unityErrorsReachObservers() throws Exception {
        startService();
        // Unity message type 3 holds a code, a message and an info field that is itself JSON text;
        // the observer gets 7, "lost" and that inner JSON parsed into the map {scene=main}.
        UnityMessageUtil.onUnityCallNative(3, "{\"code\":7,\"message\":\"lost\",\"info\":\"{\\\"scene\\\":\\\"main\\\"}\"}");
        assertEquals(List.of("7 lost {scene=main}"), errors);
    }

    @Test
    public void ipcSenderCarriesSyncCalls() throws Exception {
        // While an IPC sender is registered, sync calls go to it rather than to Unity. The
        // one-element array lets the test change the sender's reply after it is registered.
        startService();
        List<String> sent = new ArrayList<>();
        String[] answer = {"{\"ret\":9}"};
        MTBMsgDelegate.MTBReceiver receiver = UnityMessageUtil.registerIPCMsgDelegate(new MTBMsgDelegate.MTBSender() {
            @Override
            public String sendMsgSync(int type, int msgId, String msg) {
                sent.add(type + " " + msgId + " " + msg);
                return answer[0];
            }

            @Override
            public void sendMsgAsync(int type, int msgId, String msg) {
            }
        });
        try {
            // The sender receives type 1, id 25 and the JSON body, and the call returns the
            // reply's "ret" value, here 9; a reply that is not JSON gives -5.
            assertEquals(9, service.setQualityLevel(1));
            assertEquals(List.of("1 25 {\"level\":1}"), sent);
            answer[0] = "not json";
            assertEquals(-5, service.setQualityLevel(1));
            // Calls from the other side go through the returned receiver to Unity, and the result
            // comes back wrapped as {"ret":0}.
            assertEquals("the other side's call reaches Unity", "{\"ret\":0}", receiver.onRecvMsgSync(1, 25, "{\"level\":2}"));
        } finally {
            UnityMessageUtil.unRegisterIPCMsgDelegate();
        }
        // After unregistering, the same call reaches Unity again and returns 0.
        assertEquals(0, service.setQualityLevel(1));
    }
}
