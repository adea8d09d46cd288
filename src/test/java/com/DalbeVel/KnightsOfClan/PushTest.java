package com.DalbeVel.KnightsOfClan;

import static com.DalbeVel.KnightsOfClan.MainActivity.SetSharedPreference;
import static com.DalbeVel.KnightsOfClan.engine.ShadowMainActivity.callsOf;
import static com.DalbeVel.KnightsOfClan.host.PhoneStart.runStartedServices;
import static com.google.android.gcm.GCMRegistrar.getRegistrationId;
import static com.google.android.gcm.GCMRegistrar.isRegisteredOnServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;

import com.DalbeVel.KnightsOfClan.push.GCMManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTestBase {
    @Test
    public void registersAndUnregisters() {
        Application app = activity.getApplication();
        GCMManager gcm = GCMManager.getInstance();
        // The app registered at launch, so the first token the engine received is the id stored by
        // the registrar.
        assertEquals(getRegistrationId(app), callsOf("nativeOnReceivePushToken").get(0)[0]);
        assertTrue(isRegisteredOnServer(app));
        List<Boolean> heard = new ArrayList<>();
        // The listener records each status the manager reports, so register followed by unregister
        // should give true, then false.
        GCMManager.IStatusListener l = heard::add;
        gcm.addListener(l);
        try {
            gcm.register(activity, true);
            runStartedServices();
            assertEquals(getRegistrationId(app), callsOf("nativeOnReceivePushToken").get(1)[0]);
            gcm.unregister(activity);
            runStartedServices();
            assertFalse(isRegisteredOnServer(app));
            assertEquals(Arrays.asList(true, false), heard);
        } finally {
            // Removing the listener in finally keeps it out of later tests even when an assertion
            // fails.
            gcm.removeListener(l);
        }
    }

    @Test
    public void pushNotifiesUnlessGlobalDisabledAndVibratesIfOn() {
        Application app = activity.getApplication();
        NotificationManager m = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager nm = shadowOf(m);
        Vibrator v = app.getSystemService(Vibrator.class);
        push(null);
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("[line one, line two]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals("line one", String.valueOf(n.tickerText));
        assertFalse(shadowOf(v).isVibrating());
        // Clears the first notification so that the counts below start from zero.
        m.cancelAll();
        SetSharedPreference("disableglobalpush", "on");
        SetSharedPreference("vibrate", "on");
        push(null);
        assertEquals(0, nm.size());
        push("PRIVATE");
        assertEquals(1, nm.size());
        assertEquals(500, shadowOf(v).getMilliseconds());
    }

    private void push(String target) {
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("message", "line one\nline two").putExtra("TARGET", target));
        runStartedServices();
    }
}
