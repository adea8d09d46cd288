/*
 * Calls MainActivity's static device helpers directly and checks their results against Robolectric
 * shadows. Covered are text images sent to the engine, preferences, locale, package and phone
 * facts, storage state, vibration, the wake lock, and the view intents for links and the in-app
 * web page.
 */
package com.DalbeVel.KnightsOfClan;

import static com.DalbeVel.KnightsOfClan.MainActivity.*;
import static com.DalbeVel.KnightsOfClan.engine.ShadowMainActivity.callsOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVibrator;

public class DeviceTest extends AppTestBase {
    @Test
    public void textImagesAndFontMetrics() {
        // An empty string gives 0 and never reaches the engine, so only one image call is
        // recorded.
        assertEquals(1, CreateTextImage("Knights", "serif", 24));
        assertEquals(0, CreateTextImage("", "serif", 24));
        assertEquals(1, callsOf("nativeOnCreateTextImage").size());
        Object[] image = callsOf("nativeOnCreateTextImage").get(0);
        int w = (Integer) image[0], h = (Integer) image[1];
        assertTrue(w > 0 && h > 0);
        // The pixel buffer holds four bytes per pixel, so a 100 by 30 image would carry 12000
        // bytes.
        assertEquals(w * h * 4, ((byte[]) image[2]).length);
        assertTrue(GetFontMaxBBox("serif", 24) > 0 && GetFontMaxTop("serif", 24) > 0 && GetFontMaxAscent("serif", 24) > 0);
    }

    @Test
    public void preferencesRoundTripAndReferrer() {
        // A missing key reads as an empty string, not null.
        assertEquals("", GetSharedPreference("nick"));
        SetSharedPreference("nick", "Arthur");
        assertEquals("Arthur", GetSharedPreference("nick"));
        assertEquals("", GetReferrer());
        // The referrer is read from the preference file named pref under the key referrer.
        activity.getSharedPreferences("pref", 0).edit().putString("referrer", "adnet").commit();
        assertEquals("adnet", GetReferrer());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void deviceFacts() {
        assertEquals("ko", GetCurrentLanguage());
        assertEquals("1.0", GetCurrentVersion());
        Signature sig = new Signature("0a0b");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {sig};
        // The signature check returns the hash code of the package's signature.
        assertEquals(sig.hashCode(), GetAndroidPackageSignature());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("35693803");
        assertEquals("35693803", GetIMEI());
        assertEquals(activity.getExternalCacheDir().getPath(), GetExternalStorageDirectory());
        assertEquals(activity.getExternalFilesDir(null).getPath(), GetExternalFileDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(1, IsExistSDCard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0, IsExistSDCard());

        shadowOf(activity.getApplication()).grantPermissions("android.permission.VIBRATE");
        assertEquals(1, CanVibrate());
        shadowOf(activity.getApplication()).denyPermissions("android.permission.VIBRATE");
        assertEquals(0, CanVibrate());
        ShadowVibrator vibrator = shadowOf(activity.getApplicationContext().getSystemService(Vibrator.class));
        Vibrate();
        // Vibrate depends on the vibrate preference being on, not on the permission denied just
        // above; once the preference is on it runs for 500 ms.
        assertFalse(vibrator.isVibrating());
        SetSharedPreference("vibrate", "on");
        Vibrate();
        assertTrue(vibrator.isVibrating());
        assertEquals(500, vibrator.getMilliseconds());

        AcquireWakeLock();
        // Releasing right after acquiring leaves the lock free; the lock is then left held when
        // the test ends.
        ReleaseWakeLock();
        assertFalse(m_wakeLock.isHeld());
        AcquireWakeLock();
        assertTrue(m_wakeLock.isHeld());
        SetBackgroundDownloadEnable(1);
        assertEquals(1, IsBackgroundDownloadEnable());
        SetBackgroundDownloadEnable(0);
    }

    /**
     * Takes the next started activity, so opens must be checked in the order they were made.
     */
    void assertOpened(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void linksOpenViewIntents() {
        OpenURL("https://example.com/news?id=7");
        assertOpened("https://example.com/news?id=7");
        // The numeric argument does not show up in the URL; only the account name does.
        OpenTwitter(42, "knights");
        assertOpened("http://www.twitter.com/knights");
        OpenFacebook("123");
        assertOpened("http://www.facebook.com/123");
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        // Once the Facebook app package is installed, the same profile opens through the app's fb
        // scheme instead of the web.
        shadowOf(activity.getPackageManager()).installPackage(app);
        OpenFacebook("123");
        assertOpened("fb://profile/123");
    }

    @Test
    public void webPageShowsUrlAndCloses() {
        // The page title, close-button label and URL go to URLActivity through the intent;
        // clicking close finishes it.
        OpenURLByPage("Notice", "Back", "https://example.com/notice");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(URLActivity.class.getName(), intent.getComponent().getClassName());
        URLActivity page = Robolectric.buildActivity(URLActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
        Button close = page.findViewById(R.id.btn_close);
        assertEquals("Back", "" + close.getText());
        close.performClick();
        assertTrue(page.isFinishing());
    }
}
