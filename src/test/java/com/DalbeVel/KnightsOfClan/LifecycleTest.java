/*
 * Drives MainActivity through its lifecycle with the base class's controller and checks what each
 * stage sets up or tears down. After start the test expects the GL view, a push token passed to
 * the engine shadow, a held wake lock and a bound service connection. Pause drops the wake lock
 * and, with background download on, keeps calling the engine's update. Resume stops those calls.
 * Destroy unbinds the service, calls nativeDone once and flags the renderer as destroyed.
 */
package com.DalbeVel.KnightsOfClan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.ViewGroup;

import com.DalbeVel.KnightsOfClan.engine.ShadowMainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

public class LifecycleTest extends AppTestBase {
    @Test
    public void startsPausesResumesAndEnds() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof DemoGLSurfaceView);
        assertEquals(36, ((String) awaitCalls("nativeOnReceivePushToken", 1).get(0)[0]).length());
        assertSame(MainActivity.m_wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(MainActivity.m_wakeLock.isHeld());
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(MainActivity.m_serviceConnection));

        MainActivity.SetBackgroundDownloadEnable(1);
        controller.pause();
        assertFalse(MainActivity.m_wakeLock.isHeld());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // More than five calls within 100 ms of looper time show that the updates repeat while the
        // activity is paused.
        assertTrue(ShadowMainActivity.callsOf("nativeUpdateBackgroundDownload").size() > 5);
        controller.resume();
        assertTrue(MainActivity.m_wakeLock.isHeld());
        int updates = ShadowMainActivity.callsOf("nativeUpdateBackgroundDownload").size();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The count is the same before and after 100 ms, so resuming stopped the updates.
        assertEquals(updates, ShadowMainActivity.callsOf("nativeUpdateBackgroundDownload").size());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(1, ShadowMainActivity.callsOf("nativeDone").size());
        assertTrue(DemoRenderer.ms_isDestroied);
        updates = ShadowMainActivity.callsOf("nativeUpdateBackgroundDownload").size();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(updates, ShadowMainActivity.callsOf("nativeUpdateBackgroundDownload").size());
        // Resets the static flag so later tests do not start with background download on.
        MainActivity.SetBackgroundDownloadEnable(0);
    }
}
