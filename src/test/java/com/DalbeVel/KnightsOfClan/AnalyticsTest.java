/*
 * Checks that the three tracking log tags each record the launch's start messages and, after pause
 * and stop, the matching end messages, in that order.
 */
package com.DalbeVel.KnightsOfClan;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends AppTestBase {
    /**
     * Only the message text of the given tag, oldest first.
     */
    static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void reportsStartSessionsAndStop() {
        // The start entries come from the launch in AppTestBase; only the end entries are produced
        // here.
        controller.pause().stop();
        String a = "com.DalbeVel.KnightsOfClan.MainActivity";
        assertEquals(List.of("hit UA-00000000-0 screen=Knights of Clan {category=category1, action=action1, label=label1}",
                "activity start MainActivity", "activity stop MainActivity"), log("GmsStandIn"));
        assertEquals(List.of("startApplication " + a, "startSession " + a, "endSession"), log("IgawStandIn"));
        assertEquals(List.of("sdkInitialize com.DalbeVel.KnightsOfClan", "activateApp " + a, "deactivateApp " + a), log("FacebookStandIn"));
    }
}
