// The host's part: launches MainActivity in Robolectric as a phone's launcher does (create, start, resume,
// pause, resume, destroy), with the stand-in Play Store billing service bound and the services that the app
// starts run as the phone runs them. Prints the app's log lines and the engine stand-in's calls.
package com.DalbeVel.KnightsOfClan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.DalbeVel.KnightsOfClan.MainActivity;
import com.DalbeVel.KnightsOfClan.push.GCMIntentService;
import com.android.vending.billing.PlayStoreBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    /** Binds the stand-in Play Store billing service to MainActivity's bind intent, as the Play Store answers it. */
    public static PlayStoreBillingStandIn installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreBillingStandIn store = new PlayStoreBillingStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Runs each service that the app started, as the phone runs it, then the main thread's pending work. */
    public static void runStartedServices() {
        Intent started;
        shadowOf(Looper.getMainLooper()).idle();
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        installPlayStore();
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        runStartedServices();
        phone.pause().resume().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
