// Stand-in for the T store payment plugin (not the real SDK): payments fail ("9100")
// unless a test's sellNext(...) call makes the next one succeed. Answers synchronously.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class IapPlugin {
    public interface RequestCallback {
        void onResponse(IapResponse data);
        void onError(String reqid, String errcode, String errmsg);
    }

    private static String[] sale; // {receipt, txid}
    private static int lastRequestId;

    public static IapPlugin getPlugin(Context context) {
        return new IapPlugin();
    }

    // Test hook: the next payment request succeeds with this receipt and transaction id.
    public static void sellNext(String receipt, String txid) {
        sale = new String[] {receipt, txid};
    }

    public Bundle sendPaymentRequest(String params, RequestCallback callback) {
        Map<String, String> result = new HashMap<>();
        if (sale == null) {
            result.put("code", "9100");
            result.put("message", "payment not completed");
        } else {
            result.put("code", "0000");
            result.put("message", "success");
            result.put("receipt", sale[0]);
            result.put("txid", sale[1]);
            sale = null;
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", new JSONObject(result));
        Bundle req = new Bundle();
        req.putString("req.id", String.valueOf(++lastRequestId));
        callback.onResponse(new IapResponse(new JSONObject(answer).toString()));
        return req;
    }
}
