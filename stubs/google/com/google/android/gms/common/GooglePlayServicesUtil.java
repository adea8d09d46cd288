// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services are always present (not the real SDK)
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // 1..3: services missing, update required, disabled
    public static boolean isUserRecoverableError(int code) {
        return code >= 1 && code <= 3;
    }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + code).create();
    }
}
