/*
 * Drives the SDK end to end as an app would, with Robolectric as the Android host. It writes small
 * text files under the model names and a models.json beside them, initializes the service with an
 * activity as context and polls until the state is 3. It then creates a view and a role, feeds
 * three synthetic NV21 frames through video face tracking, and forwards each emotion to the role.
 * Finally it captures a screenshot and tears down in the order: stop tracking, destroy the role,
 * destroy the view, unInit. Every call's result is printed through step.
 */
package com.fenrorio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenrorio.FenroRioTypes;
import com.fenrorio.MTBAvatarRole;
import com.fenrorio.MTBAvatarView;
import com.fenrorio.MTBServiceConfig;
import com.fenrorio.MTBServiceEventHandler;
import com.fenrorio.MTBTrackEngine;
import com.fenrorio.impl.FenroRioServiceImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's use of the SDK, run under Robolectric as the Android host: each step prints its result.
 * Run it with: mvn -q test -Dtest=FenroRioExample
 */
@RunWith(RobolectricTestRunner.class)
public class FenroRioExample {
    private static void step(String name, Object result) {
        System.out.println("[example] " + name + ": " + result);
    }

    /* lets time pass on the host: Robolectric's clock, which the SDK's timer runs on, and the real one */
    private static void waitFor(long millis) throws Exception {
        // Each 20 ms slice first advances Robolectric's main-looper clock by 20 ms, running any
        // tasks that fall due. It then sleeps 20 ms of wall time so background threads also
        // progress. millis rounds up to a multiple of 20: 120 gives six slices, 30 gives two.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void writeFile(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /* an NV21 frame whose brightness runs left to right, which Venus takes for a face */
    private static FenroRioTypes.MTBVideoFrame cameraFrame(int width, int height, int shift) {
        // NV21 is a full Y plane of width*height bytes followed by interleaved chroma at quarter
        // resolution, width*height/2 bytes. For 64x48 that is 3072 + 1536 = 4608 bytes. The chroma
        // bytes are left at 0.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            // Each luma byte is its column scaled to 0..251, plus shift. Column 32 of 64 gives
            // 127. Column 63 gives 251, and with shift 20 the sum 271 wraps to 15 when cast to a
            // byte.
            data[i] = (byte) ((i % width) * 255 / width + shift);
        }
        FenroRioTypes.MTBVideoFrame frame = new FenroRioTypes.MTBVideoFrame();
        frame.initFromNV21Data(data, width, height);
        return frame;
    }

    @Test
    public void run() throws Exception {
        File modelDir = Files.createTempDirectory("fenrorio-models").toFile();
        for (String model : new String[] {"face.bin", "expression.bin", "attribute.bin", "lipsync.bin", "avatar.bundle"}) {
            writeFile(new File(modelDir, model), "model " + model);
        }
        File modelConfig = new File(modelDir, "models.json");
        // Each model group lists one file name, which is resolved against the config's own folder;
        // avatar.bundle is not listed here and is passed straight to createAvatarRole instead.
        writeFile(modelConfig, "{\"models\":{\"avatar_face\":[\"face.bin\"],\"avatar_expression\":[\"expression.bin\"],"
                + "\"avatar_attribute\":[\"attribute.bin\"],\"avatar_lipsync\":[\"lipsync.bin\"]}}");

        FenroRioServiceImpl service = new FenroRioServiceImpl();
        step("new FenroRioServiceImpl, version", service.getFenroRioVersion());
        // Prints only lines with an empty tag, shown as "unity", or level 3 and above, which
        // IMTBLogCallback numbers as warn and error.
        service.setLogCallback((level, tag, message) -> {
            if (tag.isEmpty() || level >= 3) {
                System.out.println("    log " + level + " " + (tag.isEmpty() ? "unity" : tag) + ": " + message);
            }
        });
        step("addFenroRioObserver", service.addFenroRioObserver(new MTBServiceEventHandler() {
            @Override
            public void onError(int errCode, String desc, Map<String, String> extInfo) {
                step("observer onError", errCode + " " + desc);
            }

            @Override
            public void onFenroRioServiceStateChanged(int state) {
                step("observer state", state);
            }
        }));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MTBServiceConfig config = new MTBServiceConfig();
        config.context = activity;
        config.appId = "example-app";
        config.accessToken = "example-token";
        config.AIModelPath = modelConfig.getAbsolutePath();
        step("initWithConfig", service.initWithConfig(config));
        // Up to 50 waits of 20 ms, about a second; if state 3 is never reached the run carries on
        // and prints whatever state it had.
        for (int i = 0; i < 50 && service.getFenroRioServiceState() != 3; i++) {
            waitFor(20);
        }
        step("service state", service.getFenroRioServiceState());

        MTBAvatarView view = service.createAvatarView(activity);
        step("createAvatarView", view);
        activity.setContentView(view);
        // Runs posted main-looper work, such as layout, so the child count reflects what the view
        // added once attached.
        shadowOf(Looper.getMainLooper()).idle();
        step("view in the activity, its children", view.getChildCount());

        MTBAvatarRole role = service.createAvatarRole(new File(modelDir, "avatar.bundle").getAbsolutePath(), "avatar-1");
        step("createAvatarRole", role == null ? null : role.getUid());
        step("setAvatarRole", view.setAvatarRole(role));

        MTBTrackEngine engine = service.getTrackEngine();
        // Track mode 1 is video face tracking; each emotion is passed to the role, and one with
        // null blendshapes is printed as "reset".
        step("startTrackFaceEmotion (video)", engine.startTrackFaceEmotion(1, emotion -> {
            step("emotion received, handed to the role", role.updateFaceEmotion(emotion)
                    + " (blendshape 0: " + (emotion.mBs53Data == null ? "reset" : emotion.mBs53Data[0]) + ")");
        }));
        for (int i = 0; i < 3; i++) {
            // Frames are shifted by 0, 10 and 20, with no flip and rotation 0; the 120 ms wait
            // gives tracking time between frames.
            step("applyVideoData frame " + i, engine.applyVideoData(cameraFrame(64, 48, i * 10), false, 0));
            waitFor(120);
        }

        File screenshot = new File(modelDir, "screenshot.png");
        step("captureScreenshot", view.captureScreenshot(0, screenshot.getAbsolutePath()));
        // File.length reports 0 when no file was written.
        step("screenshot file", screenshot + ", " + screenshot.length() + " bytes");

        step("stopTrackFaceEmotion", engine.stopTrackFaceEmotion());
        step("destroyAvatarRole", service.destroyAvatarRole(role));
        step("destroyAvatarView", service.destroyAvatarView(view));
        step("unInit", service.unInit());
        // Lets work posted during teardown run before the final state is read.
        shadowOf(Looper.getMainLooper()).idle();
        step("service state", service.getFenroRioServiceState());
    }
}
