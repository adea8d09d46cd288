/*
 * Drives Facebook login through the started login activity and its result intent. It checks the
 * id, token and state MainActivity reports for success, cancel, other results, a cached token and
 * logout, and that a deferred app link becomes the referrer.
 */
package com.DalbeVel.KnightsOfClan;

import static com.facebook.login.LoginManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.applinks.AppLinkData;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class FacebookLoginTest extends AppTestBase {
    void answer(int code, String token, long life) {
        // Each call starts a login and checks that the state reads RETRIVING_INFO while the result
        // is pending. It then returns a token, a user id of u plus the token, and the lifetime in
        // seconds.
        activity.FacebookLogIn();
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ACTION_LOGIN, r.intent.getAction());
        assertEquals("RETRIVING_INFO", activity.FacebookGetCurrentState());
        shadowOf(activity).receiveResult(r.intent, code,
                new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_USER_ID, "u" + token).putExtra(EXTRA_EXPIRES_IN, life));
    }

    @Test
    public void logsInCachesCancelsAndLogsOut() {
        // Clears any cached session so the first login has to show the login screen.
        activity.FacebookLogOut();
        answer(Activity.RESULT_OK, "t1", 0); // expires at once, so each login asks again
        assertEquals("ut1", activity.FacebookGetId());
        assertEquals("t1", activity.FacebookGetToken());
        assertEquals("SUCCESS", activity.FacebookGetCurrentState());
        answer(Activity.RESULT_CANCELED, null, 0);
        assertEquals("", activity.FacebookGetToken());
        answer(Activity.RESULT_OK, "t2", 0);
        assertEquals("t2", activity.FacebookGetToken());
        // Any result other than OK leaves the token empty, as a cancel does.
        answer(Activity.RESULT_FIRST_USER, null, 0);
        assertEquals("", activity.FacebookGetToken());
        answer(Activity.RESULT_OK, "t3", 3600);
        activity.FacebookLogIn(); // valid cached token: no login screen
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("ut3", activity.FacebookGetId());
        assertEquals("t3", activity.FacebookGetToken());
        activity.FacebookLogOut();
        assertEquals("", activity.FacebookGetId());
        assertEquals("", activity.FacebookGetToken());
    }

    @Test
    public void deferredLinkBecomesReferrer() {
        Bundle b = new Bundle();
        b.putString("target_url", "app://promo/7");
        AppLinkData.leaveDeferredLink(b);
        // A fresh activity launch reads the deferred link and stores its target_url as the
        // referrer.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("app://promo/7", MainActivity.GetReferrer());
    }
}
