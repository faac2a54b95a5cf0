/*
 * Feeds a started service's track engine with frames, audio and bitmaps built here, and checks
 * what comes back: emotions from face tracking, preview detection results and face-shape values,
 * plus the Unity lines they cause. A left-to-right grey ramp is detected as a face and a flat grey
 * image is not, which lets each test make detection succeed or fail on demand. The service comes
 * from engine() in the base class, and the base tears it down after each test.
 */
package com.fenrorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenrorio.impl.MTBFaceShapePicData;
import com.fenrorio.impl.MTBFaceShapeVideoData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTBTrackEngineTest extends FenroRioTestBase {
    private final List<MTBFaceEmotion> emotions = new CopyOnWriteArrayList<>();

    /**
     * Both formats wrap the same 64x48 unpadded bytes; only the declared layout differs.
     */
    private static FenroRioTypes.MTBVideoFrame packedFrame(boolean nv12, boolean flat) {
        FenroRioTypes.MTBVideoFrame frame = new FenroRioTypes.MTBVideoFrame();
        if (nv12) {
            frame.initFromNV12Data(nv21(64, 48, 0, flat), 64, 48);
        } else {
            frame.initFromNV21Data(nv21(64, 48, 0, flat), 64, 48);
        }
        return frame;
    }

    /**
     * Builds the same column ramp as nv21 as an RGB bitmap, so frames and pictures can be
     * compared.
     */
    private static Bitmap picture(int width, int height, boolean flat) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            int grey = flat ? 128 : x * 255 / width;
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        return bitmap;
    }

    @Test
    public void videoFramesBecomeEmotionsThatReachUnity() throws Exception {
        MTBTrackEngine engine = engine();
        MTBAvatarRole role = service.createAvatarRole(write("avatar.bundle", "avatar"), "r1");
        // The consumer also passes each emotion to role r1, which is how emotion data reaches
        // Unity as recv 1.
        assertEquals(0, engine.startTrackFaceEmotion(1, emotion -> {
            emotions.add(emotion);
            role.updateFaceEmotion(emotion);
        }));

        // A ramp frame yields one emotion with 53 values in mBs53Data; a flat NV12 frame then
        // yields none within 100 ms.
        assertEquals(0, engine.applyVideoData(packedFrame(false, false), false, 0));
        await(() -> emotions.size() == 1);
        assertEquals(53, emotions.get(0).mBs53Data.length);
        assertEquals(0, engine.applyVideoData(packedFrame(true, true), false, 0));
        waitFor(100);
        assertEquals("a flat frame has no face", 1, emotions.size());

        // The same picture as an NV12 frame in two planes, each row padded by 16 bytes.
        byte[] padded = nv21(64, 48, 16, false);
        // Format 6 with two planes: the first holds 80 * 48 = 3840 bytes of Y, and the second
        // holds the 1920 remaining bytes, both with stride 80. An exact match with the packed
        // frame's result shows the padded path reads the same pixels.
        FenroRioTypes.MTBVideoFrame planes = new FenroRioTypes.MTBVideoFrame();
        planes.width = 64;
        planes.height = 48;
        planes.pixelFormat = 6;
        planes.getVideoDataList().add(Arrays.copyOf(padded, 80 * 48));
        planes.getVideoDataList().add(Arrays.copyOfRange(padded, 80 * 48, padded.length));
        planes.getVideoDataStrideList().addAll(List.of(80, 80));
        assertEquals(0, engine.applyVideoData(planes, false, 0));
        await(() -> emotions.size() == 2);
        assertArrayEquals(emotions.get(0).mBs53Data, emotions.get(1).mBs53Data, 0f);

        // The emotion reaches Unity as recv 1 with the uid and a "bin" field; stopping then hands
        // out a reset emotion last.
        await(() -> unityGot("recv 1#", "\"uid\":\"r1\"", "\"bin\"") > 0);
        assertTrue(unityGot("recv 1#", "\"uid\":\"r1\"", "\"bin\"") > 0);
        assertEquals(0, engine.stopTrackFaceEmotion());
        assertTrue(emotions.get(emotions.size() - 1).isReset());
    }

    @Test
    public void audioBecomesEmotionsInAudioModeOnly() throws Exception {
        MTBTrackEngine engine = engine();
        // Little-endian 16-bit mono samples with only the high byte set give pairs of 0x4000 and
        // 0xC000, a square wave at full scale; 3200 bytes are 1600 samples, 100 ms at 16 kHz.
        byte[] loud = new byte[3200];
        for (int i = 0; i < loud.length; i += 2) {
            loud[i + 1] = (byte) (i % 8 < 4 ? 0x40 : 0xC0);
        }
        assertEquals(0, engine.startTrackFaceEmotion(0, emotions::add));
        // The emotion is counted right after the call with no wait, so audio tracking delivers it
        // before applyAudioPCMData returns.
        assertEquals(0, engine.applyAudioPCMData(loud, 1, 16000, 16, true));
        assertEquals(1, emotions.size());
        assertEquals(0, engine.applyAudioPCMData(new byte[3200], 1, 16000, 16, true));
        assertEquals("silence gives no emotion", 1, emotions.size());
        // In audio mode video data is refused with -6; restarting in mode 1 without a stop
        // switches modes, and audio is then refused the same way.
        assertEquals(-6, engine.applyVideoData(packedFrame(false, false), false, 0));

        assertEquals(0, engine.startTrackFaceEmotion(1, emotions::add));
        assertEquals(-6, engine.applyAudioPCMData(loud, 1, 16000, 16, true));
    }

    @Test
    public void missingFaceModelsAndBadArgumentsAreRefused() throws Exception {
        // With face.bin absent both face features return -20, yet mode 2 and a null consumer still
        // give -2, so the arguments are checked before the model.
        assertEquals(0, service.initWithConfig(config("face.bin")));
        await(() -> service.getFenroRioServiceState() == 3);
        MTBTrackEngine engine = service.getTrackEngine();
        assertEquals(-20, engine.startTrackFaceEmotion(1, emotions::add));
        assertEquals(-20, engine.startFaceShapePreviewDetection(result -> { }));
        assertEquals(-2, engine.startTrackFaceEmotion(2, emotions::add));
        assertEquals(-2, engine.startTrackFaceEmotion(0, null));
    }

    @Test
    public void previewDetectionTellsFaceFromFlat() throws Exception {
        MTBTrackEngine engine = engine();
        List<Boolean> results = new CopyOnWriteArrayList<>();
        assertEquals(0, engine.startFaceShapePreviewDetection(results::add));
        // A ramp frame gives true and a flat frame false, in that order; picture data is refused
        // with -2.
        assertEquals(0, engine.applyFaceShapePreviewDetection(new MTBFaceShapeVideoData(packedFrame(false, false), false, 0)));
        await(() -> results.size() == 1);
        assertEquals(0, engine.applyFaceShapePreviewDetection(new MTBFaceShapeVideoData(packedFrame(false, true), false, 0)));
        await(() -> results.size() == 2);
        assertEquals(List.of(true, false), results);
        assertEquals(-2, engine.applyFaceShapePreviewDetection(new MTBFaceShapePicData(picture(256, 256, false), false, 0)));
        assertEquals(0, engine.stopFaceShapePreviewDetection());

        // An engine the app keeps after unInit has released its Venus wrappers.
        assertEquals(0, service.unInit());
        assertEquals(-6, engine.applyFaceShapePreviewDetection(new MTBFaceShapeVideoData(packedFrame(false, false), false, 0)));
    }

    @Test
    public void faceShapesComeFromFramesAndPictures() throws Exception {
        MTBTrackEngine engine = engine();
        // A ramp frame yields a value for every FaceShape and sends sync json call 31 with error
        // code 0.
        MTBFaceShapeInfo fromFrame = engine.detectFaceShapeFeature(new MTBFaceShapeVideoData(packedFrame(false, false), false, 0));
        for (MTBAvatarRole.FaceShape faceShape : MTBAvatarRole.FaceShape.values()) {
            assertNotNull(faceShape.name(), fromFrame.getFaceShapeValue(faceShape));
        }
        // The frame brightens from left to right, and so do its column features.
        assertTrue(fromFrame.getFaceShapeValue(MTBAvatarRole.FaceShape.FACE_WIDTH)
                < fromFrame.getFaceShapeValue(MTBAvatarRole.FaceShape.MOUTH_WIDTH));
        assertEquals(1, unityGot("sync json call 31#", "\"errorCode\":0"));

        // A 256x256 ramp bitmap gives an eye size within 0.02 of the frame's; a width of 255, a
        // flat bitmap and a flat frame each return null.
        MTBFaceShapeInfo fromPicture = engine.detectFaceShapeFeature(new MTBFaceShapePicData(picture(256, 256, false), false, 0));
        assertEquals(fromFrame.getFaceShapeValue(MTBAvatarRole.FaceShape.EYE_SIZE),
                fromPicture.getFaceShapeValue(MTBAvatarRole.FaceShape.EYE_SIZE), 0.02f);
        assertNull(engine.detectFaceShapeFeature(new MTBFaceShapePicData(picture(255, 256, false), false, 0)));
        assertNull(engine.detectFaceShapeFeature(new MTBFaceShapePicData(picture(256, 256, true), false, 0)));
        assertNull(engine.detectFaceShapeFeature(new MTBFaceShapeVideoData(packedFrame(true, true), false, 0)));
    }
}
