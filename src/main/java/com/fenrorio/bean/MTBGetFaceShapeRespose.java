/*
 * Parses a JSON array of objects, each holding a faceShape index and a float value, into a map
 * from FaceShape constants to those values. The superclass fields are not parsed, so errorCode
 * stays 0 and data stays null. A parse error is logged and leaves the map null.
 */
package com.fenrorio.bean;

import com.fenrorio.MTBAvatarRole;
import com.fenrorio.log.FenroRioLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTBGetFaceShapeRespose extends MTBResponse {
    private final static String KEY_FACESHAPE = "faceShape";
    private final static String KEY_VALUE = "value";
    public Map<MTBAvatarRole.FaceShape, Float> faceShapeFloatMap;

    /**
     * @param data [{"faceShape":0,"value":1.0845375}...]
     */
    public MTBGetFaceShapeRespose(String data) {
        try {
            JSONArray result = new JSONArray(data);
            // An empty array also leaves faceShapeFloatMap null rather than an empty map.
            if (result != null && result.length() > 0) {
                faceShapeFloatMap = new HashMap<>();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jsonObject = (JSONObject) result.opt(i);
                    // faceShape is used as an index into FaceShape.values(), so a missing key
                    // reads as 0 and maps to the first constant. A missing value gives NaN. A
                    // repeated index keeps the last value.
                    faceShapeFloatMap.put(MTBAvatarRole.FaceShape.values()[jsonObject.optInt(KEY_FACESHAPE)],
                            (float) jsonObject.optDouble(KEY_VALUE));
                }
            }
        } catch (JSONException exception) {
            FenroRioLog.error(TAG, "MTBGetFaceShapeRespose data=" + data, exception);
        }
    }
}
