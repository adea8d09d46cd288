// Stand-in for the Facebook SDK's LoginManager: login screen's answer -> token, callback (not the real SDK).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.HashMap;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_IN = "expires_in"; // seconds

    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbacks.put(manager, callback);
    }

    /**
     * This stub starts an activity for ACTION_LOGIN carrying the permissions; the Facebook SDK
     * opens its own login activity or browser.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /**
     * Unlike the Facebook SDK, which also clears the current profile, this stub only clears the
     * token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void onLoginResult(CallbackManager manager, int resultCode, Intent data) {
        FacebookCallback<LoginResult> cb = callbacks.get(manager);
        Intent d = data == null ? new Intent() : data;
        String token = d.getStringExtra(EXTRA_TOKEN);
        String userId = d.getStringExtra(EXTRA_USER_ID);
        if (resultCode == Activity.RESULT_OK && token != null && userId != null) {
            long life = d.getLongExtra(EXTRA_EXPIRES_IN, 1L << 40);
            AccessToken t = new AccessToken(token, userId, System.currentTimeMillis() + life * 1000);
            AccessToken.setCurrentAccessToken(t);
            cb.onSuccess(new LoginResult(t));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cb.onCancel();
        } else {
            cb.onError(new FacebookException("login result " + resultCode));
        }
    }
}
