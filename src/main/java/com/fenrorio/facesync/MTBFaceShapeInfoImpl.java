/*
 * Holds one frame's Venus face shape features and, once Unity replies, its per-shape values.
 * Features go to Unity through toJSONObject. The reply comes back through convertAiInfo, which
 * MTBGetFaceShapeRespose parses into the map that getFaceShapeValue reads. Until then every shape
 * reads as null.
 */
package com.fenrorio.facesync;

import com.fenrorio.MTBAvatarRole;
import com.fenrorio.MTBFaceShapeInfo;
import com.fenrorio.bean.MTBGetFaceShapeRespose;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Venus's face shape features for one frame, and the face shape values that Unity maps them to.
 */
public class MTBFaceShapeInfoImpl implements MTBFaceShapeInfo {
    /**
     * Public and left at 0 unless whoever builds this sets them.
     */
    public long frameTs;
    public long venusTs;

    private final float[] mFaceShapeFeatures;
    private Map<MTBAvatarRole.FaceShape, Float> mFaceShapeMap = null;

    public MTBFaceShapeInfoImpl(float[] faceShapeFeatures) {
        mFaceShapeFeatures = faceShapeFeatures;
    }

    @Override
    public long getFrameTs() {
        return frameTs;
    }

    @Override
    public long getVenusTs() {
        return venusTs;
    }

    @Override
    public Float getFaceShapeValue(MTBAvatarRole.FaceShape faceShape) {
        return mFaceShapeMap != null ? mFaceShapeMap.get(faceShape) : null;
    }

    /**
     * {"features":[...]}, the Venus features in order.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONArray features = new JSONArray();
        for (float feature : mFaceShapeFeatures) {
            // Each float is widened to double, so the JSON may show the float's full binary value
            // rather than its short form.
            features.put((double) feature);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("features", features);
        return jsonObject;
    }

    /**
     * @param data Unity's reply, [{"faceShape":0,"value":1.08},...]
     */
    public void convertAiInfo(String data) {
        // Replaces any earlier map; whatever faceShapeFloatMap holds, null included, is what
        // getFaceShapeValue then reads.
        mFaceShapeMap = new MTBGetFaceShapeRespose(data).faceShapeFloatMap;
    }
}
