/*
 * Wraps a picture, with its flip and rotation, as face shape input, and can turn the bitmap into
 * packed RGBA bytes.
 */
package com.fenrorio.impl;

import android.graphics.Bitmap;

import com.fenrorio.FenroRioTypes;
import com.fenrorio.log.FenroRioLog;

public class MTBFaceShapePicData extends FenroRioTypes.MTBFaceShapeData {
    private static final String TAG = "MTBFaceShapePicData";

    public Bitmap bitmap;
    public boolean isHorizontalFlip;
    public int rotation;

    public MTBFaceShapePicData(Bitmap bitmap, boolean isHorizontalFlip, int rotation) {
        this.bitmap = bitmap;
        this.isHorizontalFlip = isHorizontalFlip;
        this.rotation = rotation;
    }

    public int getWidth() {
        // 0 with no bitmap, whereas bitmapTrans2RGBA returns null in that case through the caught
        // exception.
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    /**
     * The pixels as R, G, B, A bytes row by row, or null when the bitmap cannot be read.
     */
    public byte[] bitmapTrans2RGBA() {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // Stride width fills the array row by row with ARGB ints.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            byte[] rgba = new byte[pixels.length * 4];
            for (int i = 0; i < pixels.length; i++) {
                int argb = pixels[i];
                // Android packs pixels as 0xAARRGGBB. 0x80FF4020 gives R 0xFF, G 0x40, B 0x20 and
                // A 0x80. The byte cast keeps only the low 8 bits, so >> and >>> give the same
                // result.
                rgba[i * 4] = (byte) (argb >> 16);
                rgba[i * 4 + 1] = (byte) (argb >> 8);
                rgba[i * 4 + 2] = (byte) argb;
                rgba[i * 4 + 3] = (byte) (argb >>> 24);
            }
            return rgba;
        } catch (Exception e) {
            FenroRioLog.error(TAG, "bitmapTrans2RGBA failed, e: %s", e);
            return null;
        }
    }
}
