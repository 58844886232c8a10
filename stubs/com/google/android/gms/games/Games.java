// Stand-in for Google Play Games (not rebuilt here): the player is the client's signed-in account,
// achievement states are kept in memory per achievement id and logged, and the achievements screen
// is refused, as by the real service, while the client is not connected.
package com.google.android.gms.games;

import android.accounts.Account;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    private static final String TAG = "Games";

    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "games";

    public static void signOut(GoogleApiClient client) {
        Log.d(TAG, "signOut(" + client.getAccount() + ")");
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            Account account = client.getAccount();
            if (account == null)
                return null;
            int at = account.name.indexOf('@');
            return new Player(account.name, at > 0 ? account.name.substring(0, at) : account.name);
        }
    }

    public static final class Achievements {
        private static final Map<String, String> STATES = new HashMap<String, String>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            if (!client.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            set(id, "UNLOCKED");
        }

        public static void reveal(GoogleApiClient client, String id) {
            if (!"UNLOCKED".equals(STATES.get(id)))
                set(id, "REVEALED");
        }

        private static void set(String id, String state) {
            STATES.put(id, state);
            Log.d(TAG, "achievement " + id + " " + state);
        }
    }
}
