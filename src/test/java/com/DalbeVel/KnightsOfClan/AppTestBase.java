package com.DalbeVel.KnightsOfClan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.DalbeVel.KnightsOfClan.engine.ShadowMainActivity;
import com.DalbeVel.KnightsOfClan.host.PhoneStart;
import com.android.vending.billing.PlayStoreBillingStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as the phone does, in a fresh process state, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PlayStoreBillingStandIn store;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch() {
        DemoRenderer.ms_isAlive = true;
        DemoRenderer.ms_isDestroied = false;
        ShadowMainActivity.calls.clear();
        store = PhoneStart.installPlayStore();
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        PhoneStart.runStartedServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the engine has had count calls of that name (10 s at most). */
    static List<Object[]> awaitCalls(String name, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowMainActivity.callsOf(name).size() < count; i++) {
            idle();
            Thread.sleep(10);
        }
        List<Object[]> calls = ShadowMainActivity.callsOf(name);
        assertTrue(name + " x" + count + ", got " + calls.size(), calls.size() >= count);
        return calls;
    }
}
