package com.fenrorio;

/**
 * What detectFaceShapeFeature found on one frame or picture.
 */
public interface MTBFaceShapeInfo {
    long getFrameTs();

    long getVenusTs();

    /**
     * Null when Unity gave no value for that shape.
     */
    Float getFaceShapeValue(MTBAvatarRole.FaceShape faceShape);
}
