package com.DalbeVel.KnightsOfClan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLog.getLogsForTag;

import android.content.Intent;
import org.junit.Test;

public class InstallReferrerTest extends AppTestBase {
    @Test
    public void storesUtmSourceAndPassesIntentOn() {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=abc&utm_medium=x"));
        // Delivers the queued broadcast before the checks run.
        idle();
        // Of utm_source=abc&utm_medium=x, only the source value abc is expected back.
        assertEquals("abc", MainActivity.GetReferrer());
        String line = "received com.android.vending.INSTALL_REFERRER referrer=utm_source=abc&utm_medium=x";
        for (String tag : new String[] {"IgawStandIn", "CampaignStandIn"})
            assertTrue(tag, getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(line)));
    }
}
