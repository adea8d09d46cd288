/*
 * Signs in twice through the started sign-in activity: the first round adds the phone account and
 * its token, and the second reuses them. Each round checks state, id, account and token, and that
 * score submission works only while signed in.
 */
package com.DalbeVel.KnightsOfClan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class GoogleSignInTest extends AppTestBase {
    @Test
    public void signsInWithPhoneAccountAndOut() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // onConnected's task runs within idle()
        assertEquals(1, activity.IsGooglePlayServicesAvailable());
        String id = null;
        for (int round = 0; round < 2; round++) {
            activity.GooglePlusLogIn();
            idle();
            IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            // Sign-in starts its screen with request code 20000.
            assertEquals(20000, r.requestCode);
            // Submitting a score returns 0 until sign-in finishes.
            assertEquals(0, activity.GooglePlusSubmitScore("lb", 5));
            if (round == 0) { // the user picks an account on the sign-in screen
                Account a = new Account("kim@example.com", "com.google");
                AccountManager am = AccountManager.get(activity);
                shadowOf(am).addAccount(a);
                am.setAuthToken(a, "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", "tok1");
            }
            shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null);
            idle();
            assertEquals("LOGIN_SUCCESS", activity.GooglePlusGetCurrentState());
            assertFalse(activity.GooglePlusGetId().isEmpty());
            // The second round has to report the same id as the first.
            if (id != null) assertEquals(id, activity.GooglePlusGetId());
            id = activity.GooglePlusGetId();
            assertEquals("kim@example.com", activity.GooglePlusGetAccount());
            assertEquals("tok1", activity.GooglePlusGetToken());
            assertEquals(1, activity.GooglePlusSubmitScore("lb", 5));
            // Logout sets the state to LOGOUT and clears the token.
            activity.GooglePlusLogOut();
            assertEquals("LOGOUT", activity.GooglePlusGetCurrentState());
            assertEquals("", activity.GooglePlusGetToken());
            assertEquals(0, activity.GooglePlusSubmitScore("lb", 5));
        }
    }
}
