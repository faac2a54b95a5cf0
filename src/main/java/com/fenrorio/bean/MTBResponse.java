/*
 * Reads an errorCode integer and a data string from one JSON object. Subclasses share TAG for
 * logging. A parse failure is logged and leaves errorCode at 0 and data null.
 */
package com.fenrorio.bean;

import com.fenrorio.log.FenroRioLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MTBResponse {
    protected static final String TAG = "MTBResponse";

    private static final String KEY_CODE = "errorCode";
    private static final String KEY_DATA = "data";

    public int errorCode = 0;
    public String data;

    public MTBResponse() {
    }

    public MTBResponse(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The opt getters fall back to defaults for missing or mistyped keys instead of
            // throwing.
            errorCode = jsonObject.optInt(KEY_CODE);
            this.data = jsonObject.optString(KEY_DATA);
        }  catch (JSONException exception) {
            FenroRioLog.error(TAG, "MTBResponse data=" + data, exception);
        }
    }
}
