package com.DalbeVel.KnightsOfClan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.DalbeVel.KnightsOfClan.engine.ShadowMainActivity;
import com.DalbeVel.KnightsOfClan.host.PhoneStart;
import com.android.vending.billing.PlayStoreBillingStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;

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

    /** Runs the main thread until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main thread until the engine has had count calls of that name. */
    static List<Object[]> awaitCalls(String name, int count) throws InterruptedException {
        until(() -> ShadowMainActivity.callsOf(name).size() >= count);
        return ShadowMainActivity.callsOf(name);
    }
}
