// Stand-in for Play Games: scores and achievements are logged for the signed-in account;
// the screens are plain intents (not the real SDK)
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    /**
     * Works with a disconnected client, logging a null name, where the real Games calls need a
     * connected client.
     */
    static void log(GoogleApiClient client, String what) {
        Log.i("GmsStandIn", what + " for " + Plus.AccountApi.getAccountName(client));
    }

    public static final class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            log(client, "submitScore " + leaderboardId + " " + score);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            log(client, "show leaderboard " + leaderboardId);
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String achievementId) {
            log(client, "unlock " + achievementId);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            log(client, "show achievements");
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }
}
