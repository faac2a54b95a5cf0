package com.fenrorio;

import java.util.ArrayList;
import java.util.List;

public final class FenroRioTypes {
    private FenroRioTypes() {
    }

    /**
     * A camera frame: pixelFormat 6 is NV12, 7 is NV21. The planes are either one packed buffer
     * or a Y plane and a UV plane, each with its row stride.
     */
    public static class MTBVideoFrame {
        public int width;
        public int height;
        public int pixelFormat;
        private final List<byte[]> mVideoDataList = new ArrayList<>();
        private final List<Integer> mVideoDataStrideList = new ArrayList<>();

        public List<byte[]> getVideoDataList() {
            return mVideoDataList;
        }

        public List<Integer> getVideoDataStrideList() {
            return mVideoDataStrideList;
        }

        public void initFromNV12Data(byte[] data, int width, int height) {
            initFromPackedData(data, width, height, 6);
        }

        public void initFromNV21Data(byte[] data, int width, int height) {
            initFromPackedData(data, width, height, 7);
        }

        private void initFromPackedData(byte[] data, int width, int height, int pixelFormat) {
            this.width = width;
            this.height = height;
            this.pixelFormat = pixelFormat;
            mVideoDataList.clear();
            mVideoDataList.add(data);
            // Y and UV rows are both width bytes long.
            mVideoDataStrideList.clear();
            mVideoDataStrideList.add(width);
            mVideoDataStrideList.add(width);
        }
    }

    /**
     * What face shape detection takes: a video frame or a picture.
     */
    public abstract static class MTBFaceShapeData {
    }
}
