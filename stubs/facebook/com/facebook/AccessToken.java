// Stand-in for the Facebook SDK's AccessToken; changes of the current one reach the trackers (not the real SDK).
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;
    private final long expires;

    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        // This stub calls trackers at once; the Facebook SDK notifies them through a local
        // broadcast.
        if (old != token) {
            for (AccessTokenTracker t : AccessTokenTracker.live) {
                t.onCurrentAccessTokenChanged(old, token);
            }
        }
    }
}
