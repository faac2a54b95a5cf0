package com.fenrorio;

import com.fenrorio.impl.MTBTrackEngineImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MTBFaceEmotion {
    public float[] mBs53Data;
    public float[] mHeadPose;
    public float[] mNeckPose;
    public long mFrameTs;
    public long mVenusTs;

    private boolean mIsReset = false;

    /**
     * A reset emotion tells Unity to put the face back to neutral.
     */
    public void resetFaceEmotion() {
        mBs53Data = null;
        mHeadPose = null;
        mNeckPose = null;
        mFrameTs = 0;
        mVenusTs = 0;
        mIsReset = true;
    }

    public boolean isReset() {
        return mIsReset;
    }

    /**
     * Little-endian: for the blendshapes, head pose and neck pose in turn, an int count and that
     * many floats. A reset emotion is the one-byte reset buffer.
     */
    public byte[] serializeToBin() {
        if (mIsReset) {
            return MTBTrackEngineImpl.getResetBuffer();
        }

        float[][] parts = {mBs53Data, mHeadPose, mNeckPose};
        int size = 0;
        for (float[] part : parts) {
            size += 4 + (part == null ? 0 : part.length * 4);
        }

        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] part : parts) {
            buffer.putInt(part == null ? 0 : part.length);
            if (part != null) {
                for (float value : part) {
                    buffer.putFloat(value);
                }
            }
        }

        return buffer.array();
    }
}
