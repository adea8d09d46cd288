// Stand-in for the Facebook SDK's AppLinkData: a deferred link left by a test, else null (not the real SDK).
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;

public class AppLinkData {
    private static Bundle deferred;
    private final Bundle arguments;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData(Bundle arguments) {
        this.arguments = arguments;
    }

    // Test-only: the next fetch gets these arguments (e.g. "target_url").
    public static void leaveDeferredLink(Bundle arguments) {
        deferred = arguments;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Bundle args = deferred;
        deferred = null;
        handler.onDeferredAppLinkDataFetched(args == null ? null : new AppLinkData(args));
    }

    public Bundle getArgumentBundle() {
        return arguments;
    }
}
