/*
 * Static helpers over Venus avatar data: a check that a face with shape features was found, a log
 * line of sizes and features, and conversion into MTBFaceShapeInfoImpl.
 */
package com.fenrorio.facesync;

import com.venus.Venus;

import java.util.Arrays;

public final class MTBAvatarFeatureMapping {
    private MTBAvatarFeatureMapping() {
    }

    /**
     * True when Venus found a face and gave its face shape features.
     */
    public static boolean checkFaceShapeAvatarEnable(Venus.VN_AvatarData avatarData) {
        return avatarData != null && avatarData.faceCount > 0 && avatarData.faceShapes != null;
    }

    public static String logAvatarDataMsg(int width, int height, Venus.VN_AvatarData avatarData) {
        if (avatarData == null) {
            return "w: " + width + ", h: " + height + ", avatar data is null";
        }

        // Arrays.toString prints "null" for a missing array, so this never throws on absent
        // features or pose.
        return "w: " + width + ", h: " + height + ", faces: " + avatarData.faceCount
                + ", face shapes: " + Arrays.toString(avatarData.faceShapes)
                + ", head pose: " + Arrays.toString(avatarData.headPose);
    }

    public static MTBFaceShapeInfoImpl convertFaceShapeInfo(Venus.VN_AvatarData avatarData) {
        // Copies the features, so later changes to avatarData don't reach the result. Null
        // faceShapes throws, so checkFaceShapeAvatarEnable should pass first.
        return new MTBFaceShapeInfoImpl(avatarData.faceShapes.clone());
    }
}
