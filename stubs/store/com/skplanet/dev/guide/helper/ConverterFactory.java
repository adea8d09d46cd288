// Stand-in for the T store answer converter (not the real SDK): parses the answer JSON with org.json.
package com.skplanet.dev.guide.helper;

import com.skplanet.dev.guide.pdu.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class ConverterFactory {
    public static ConverterFactory getConverter() {
        return new ConverterFactory();
    }

    public Response fromJson(String json) {
        try {
            Response r = new Response();
            r.result.code = new JSONObject(json).getJSONObject("result").getString("code");
            return r;
        } catch (JSONException e) {
            return null;
        }
    }
}
