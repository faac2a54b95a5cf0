/*
 * Checks SDK rules that need no running service: how FenroRioLog formats and levels its lines,
 * which emotions MTBTrackEngineImpl accepts, and the binary layout MTBFaceEmotion writes. The log
 * callback is cleared after each test because FenroRioLog.instance() is shared across the process.
 */
package com.fenrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenrorio.impl.MTBTrackEngineImpl;
import com.fenrorio.log.FenroRioLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    @After
    public void dropLogCallback() {
        FenroRioLog.instance().setLogCallback(null);
    }

    @Test
    public void logFormatsOnlyWithArguments() {
        List<String> lines = new ArrayList<>();
        FenroRioLog.instance().setLogCallback((level, tag, message) -> lines.add(level + " " + tag + " " + message));
        // Info is level 2, error 4 and warn 3. A message with no arguments is kept as it is,
        // percent signs included. With arguments, String.format fills it in, but "50% of %s"
        // throws on "% o", so the raw pattern is logged instead.
        FenroRioLog.info("T", "{\"smile\":\"100%\"}");
        FenroRioLog.error("T", "code: %d", -20);
        FenroRioLog.warn("T", "50% of %s", "frames");
        assertEquals(List.of("2 T {\"smile\":\"100%\"}", "4 T code: -20", "3 T 50% of %s"), lines);
    }

    @Test
    public void emotionsNeedAMovedFaceOrAReset() {
        MTBFaceEmotion emotion = new MTBFaceEmotion();
        // An emotion without data is invalid; with 53 values it needs the last one at 3 or more,
        // as 2.9 fails. A reset is always accepted.
        assertFalse(MTBTrackEngineImpl.isValidEmotion(emotion));
        emotion.mBs53Data = new float[53];
        emotion.mBs53Data[52] = 2.9f;
        assertFalse(MTBTrackEngineImpl.isValidEmotion(emotion));
        emotion.mBs53Data[52] = 3f;
        assertTrue(MTBTrackEngineImpl.isValidEmotion(emotion));
        emotion.resetFaceEmotion();
        assertTrue(MTBTrackEngineImpl.isValidEmotion(emotion));
    }

    @Test
    public void emotionsSerializeCountsAndValues() {
        MTBFaceEmotion emotion = new MTBFaceEmotion();
        emotion.mBs53Data = new float[] {1.5f, 2.5f};
        emotion.mHeadPose = new float[] {10f, 20f, 30f};
        // The layout is little-endian: count 2 and two floats, count 3 and three floats, then
        // count 0 for the neck pose, 32 bytes in all. So the second blendshape value sits at
        // offset 8, the head-pose count at 12, its third value at 24 and the neck count at 28.
        ByteBuffer bin = ByteBuffer.wrap(emotion.serializeToBin()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4 + 8 + 4 + 12 + 4, bin.remaining());
        assertEquals(2, bin.getInt());
        assertEquals(2.5f, bin.getFloat(8), 0f);
        assertEquals(3, bin.getInt(12));
        assertEquals(30f, bin.getFloat(24), 0f);
        assertEquals("no neck pose", 0, bin.getInt(28));

        // A reset emotion serializes to the very buffer object getResetBuffer returns, not to a
        // copy.
        emotion.resetFaceEmotion();
        assertSame(MTBTrackEngineImpl.getResetBuffer(), emotion.serializeToBin());
    }
}
