// Stand-in for the Play Store app's billing service (not the real app): billing is unavailable
// unless a test's sell(...) call makes the next buy of a sku succeed and record that purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String[]> forSale = new HashMap<>(); // sku -> {sku, data, signature, token}
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> same
    private Intent lastResult;

    public PlayStoreBillingStandIn(Context context) {
        this.context = context;
    }

    // Test hook: the next buy of sku succeeds and records this purchase as owned.
    public void sell(String sku, String purchaseToken, String signature) {
        Map<String, String> data = new HashMap<>();
        data.put("productId", sku);
        data.put("purchaseToken", purchaseToken);
        forSale.put(sku, new String[] {sku, new JSONObject(data).toString(), signature, purchaseToken});
    }

    // The data Intent the purchase screen of the last successful buy returns with RESULT_OK.
    public Intent purchaseResult() {
        return lastResult;
    }

    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        String[] p = forSale.remove(sku);
        if (p == null) {
            b.putInt("RESPONSE_CODE", 3);
            return b;
        }
        owned.put(p[3], p);
        lastResult = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", p[1]).putExtra("INAPP_DATA_SIGNATURE", p[2]);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            skus.add(p[0]);
            data.add(p[1]);
            signatures.add(p[2]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
