package com.DalbeVel.KnightsOfClan;

import static com.DalbeVel.KnightsOfClan.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.dodo.IapPlugin;

import org.junit.Test;

public class PurchaseTest extends AppTestBase {
    @Test
    public void googlePlayPurchase() throws Exception {
        requestPurchaseToGooglePlay("gem100");
        assertEquals(1, isCompletedToPurchaseFromGooglePlay());
        assertEquals(0, isSucceedToPurchaseFromGooglePlay());
        assertEquals("(GBI3)", IAP_GetFailReason());

        store.sell("gem100", "tok1", "sig1");
        requestPurchaseToGooglePlay("gem100");
        // Not completed yet, because the purchase screen is open and the result only arrives
        // through onActivityResult.
        assertEquals(0, isCompletedToPurchaseFromGooglePlay());
        assertEquals(m_inAppBillingRequestCode, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
        assertEquals("gem100", screen.getStringExtra("sku"));

        Intent result = store.purchaseResult();
        activity.onActivityResult(30000, Activity.RESULT_OK, result);
        assertEquals(1, isSucceedToPurchaseFromGooglePlay());
        assertEquals(result.getStringExtra("INAPP_PURCHASE_DATA"), IAP_GetPurchaseData());
        assertEquals("sig1", IAP_GetSignature());
        // After the success the store's list of owned items is empty, so the bought item did not
        // stay owned.
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void tStorePurchase() {
        // T store answers within the call, and its results are read through the same GooglePlay
        // getters.
        assertTrue(requestPurchaseToTStore("0910000001"));
        assertEquals(1, isCompletedToPurchaseFromGooglePlay());
        assertEquals(0, isSucceedToPurchaseFromGooglePlay());

        IapPlugin.sellNext("receipt1", "tx1");
        assertTrue(requestPurchaseToTStore("0910000001"));
        assertEquals(1, isSucceedToPurchaseFromGooglePlay());
        assertEquals("receipt1", IAP_GetPurchaseData());
        assertEquals("tx1", IAP_GetSignature());
    }
}
