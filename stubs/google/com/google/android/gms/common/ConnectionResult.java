// Stand-in for Google Play services' ConnectionResult: an error code and the sign-in screen that resolves it (not the real SDK)
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int code;
    private final Intent resolution;
    private final Runnable onResolve; // run when the sign-in screen is started

    public ConnectionResult(int code, Intent resolution, Runnable onResolve) {
        this.code = code;
        this.resolution = resolution;
        this.onResolve = onResolve;
    }

    public int getErrorCode() {
        return code;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        onResolve.run();
        activity.startActivityForResult(resolution, requestCode);
    }
}
