/*
 * Gives each test a Robolectric activity and a fresh FenroRioServiceImpl whose log lines, states
 * and errors land in lists that the tests read. Helpers write model files into a per-test
 * temporary folder, start the service and wait for state 3, and advance Robolectric's main looper
 * and real time together. Others count matching Unity log lines, call the SurfaceView callbacks
 * with a real Surface, and build NV21 frames.
 */
package com.fenrorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenrorio.impl.FenroRioServiceImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/**
 * Plays the app and the Android host around a service: model files, observers, the log callback,
 * the host's clock and camera frames.
 */
public abstract class FenroRioTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The lists are copy-on-write because SDK threads append to them while the test thread reads.
     */
    protected final List<String> logLines = new CopyOnWriteArrayList<>();
    protected final List<Integer> states = new CopyOnWriteArrayList<>();
    protected final List<String> errors = new CopyOnWriteArrayList<>();
    protected FenroRioServiceImpl service;
    protected Activity activity;

    @Before
    public void createService() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = new FenroRioServiceImpl();
        // Each line is stored as "level|tag|message"; unityGot relies on that form.
        service.setLogCallback((level, tag, message) -> logLines.add(level + "|" + tag + "|" + message));
        service.addFenroRioObserver(new MTBServiceEventHandler() {
            @Override
            public void onError(int errCode, String desc, Map<String, String> extInfo) {
                // Errors are stored as "code desc extInfo", so a test can split on the first space
                // to get the code.
                errors.add(errCode + " " + desc + " " + extInfo);
            }

            @Override
            public void onFenroRioServiceStateChanged(int state) {
                states.add(state);
            }
        });
    }

    @After
    public void stopService() {
        // Only a running service, in state 3, is torn down; the wait then gives its stop time on
        // both clocks before the next test.
        if (service.getFenroRioServiceState() == 3) {
            service.unInit();
        }
        waitFor(20);
    }

    /** Writes the models config and every model file but those left out. */
    protected MTBServiceConfig config(String... leftOut) throws Exception {
        // Every model file listed is written with dummy text unless its name is left out; for
        // example, config("lipsync.bin") leaves that file absent, and initWithConfig returns -20.
        File dir = tmp.getRoot();
        for (String model : new String[] {"face.bin", "expression.bin", "attribute.bin", "lipsync.bin"}) {
            if (!List.of(leftOut).contains(model)) {
                write(model, "model");
            }
        }
        MTBServiceConfig config = new MTBServiceConfig();
        config.context = activity;
        config.appId = "app";
        config.accessToken = "token";
        // models.json maps the four model keys to bare file names in the same folder, and its
        // absolute path becomes AIModelPath.
        config.AIModelPath = write("models.json", "{\"models\":{\"avatar_face\":[\"face.bin\"],"
                + "\"avatar_expression\":[\"expression.bin\"],\"avatar_attribute\":[\"attribute.bin\"],"
                + "\"avatar_lipsync\":[\"lipsync.bin\"]}}");
        return config;
    }

    protected String write(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Files.write with no options truncates an existing file, so writing the same name twice
        // keeps only the last content.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    protected void startService() throws Exception {
        assertEquals(0, service.initWithConfig(config()));
        // await gives up silently, so this assertion is what fails when the service never reaches
        // state 3.
        await(() -> service.getFenroRioServiceState() == 3);
        assertEquals(3, service.getFenroRioServiceState());
    }

    protected MTBTrackEngine engine() throws Exception {
        startService();
        return service.getTrackEngine();
    }

    /** Lets time pass on the host: Robolectric's clock, which the SDK's timer runs on, and the real one. */
    protected static void waitFor(long millis) {
        // Time moves in 10 ms steps, so a value that is not a multiple of 10 rounds up;
        // waitFor(25) runs three steps. Each step advances the looper's fake clock and sleeps the
        // same real time, so main-thread timers and SDK threads both make progress.
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop continues.
                Thread.currentThread().interrupt();
            }
        }
    }

    protected static void await(BooleanSupplier condition) {
        // At most 300 rounds of one 10 ms step each, about 3 s on both clocks, and no failure if
        // the condition never holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            waitFor(10);
        }
    }

    /** The Unity lines that hold every part. */
    protected long unityGot(String... parts) {
        // Unity lines arrive at level 2 with an empty tag and a message starting with "unity",
        // hence the prefix. Counting matches lets tests demand exactly one.
        return logLines.stream().filter(line -> line.startsWith("2||unity")
                && List.of(parts).stream().allMatch(line::contains)).count();
    }

    /** What the system does once the view's surface is ready: its holder calls back with a real Surface. */
    protected static void surfaceChanged(SurfaceView surfaceView, int width, int height) {
        // The proxy holder answers getSurface with a Surface built on a SurfaceTexture; every
        // other method returns null.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : null);
        // Each callback registered on Robolectric's fake holder gets surfaceChanged with format 1
        // and the given size.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 1, width, height);
        }
    }

    /** An NV21 frame, Y plane then interleaved VU rows, with rowPadding bytes after each row. */
    protected static byte[] nv21(int width, int height, int rowPadding, boolean flat) {
        // With padding the stride is wider than the image: 64x48 with 16 padding gives stride 80
        // and 80 * 48 * 3 / 2 = 5760 bytes, of which the first 3840 are the Y plane.
        int stride = width + rowPadding;
        byte[] data = new byte[stride * height * 3 / 2];
        // Only the Y samples are written; padding bytes and the chroma half stay 0. A flat frame
        // is 128 everywhere, and otherwise the ramp is x * 255 / width, so column 32 of 64 is 127.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * stride + x] = (byte) (flat ? 128 : x * 255 / width);
            }
        }
        return data;
    }
}
