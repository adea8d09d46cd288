// Stand-in for the GCM client library's GCMRegistrar (not the real library): keeps the id in the app's
// prefs; register/unregister play the push server by answering with the REGISTRATION broadcast.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String REG_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
        // The stand-in push service is always present.
    }

    public static void checkManifest(Context context) {
        String pkg = context.getPackageName();
        if (context.getPackageManager().queryBroadcastReceivers(
                new Intent(RECEIVE).setPackage(pkg), 0).isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + RECEIVE);
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(REG_ID, regId).apply();
    }

    public static void register(Context context, String... senderIds) {
        // Here the reply is a broadcast carrying a random UUID as the id; the library sends a
        // REGISTER request to Google's service.
        answer(context, "registration_id", UUID.randomUUID().toString());
    }

    public static void unregister(Context context) {
        answer(context, "unregistered", context.getPackageName());
    }

    private static void answer(Context context, String key, String value) {
        context.sendBroadcast(new Intent(REGISTRATION).setPackage(context.getPackageName()).putExtra(key, value));
    }

    public static boolean isRegisteredOnServer(Context context) {
        // This stub ignores expiry; the library also reports false once the on-server lifespan has
        // passed.
        return prefs(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(ON_SERVER, flag).apply();
    }
}
