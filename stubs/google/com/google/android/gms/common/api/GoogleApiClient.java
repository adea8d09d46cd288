// Stand-in for Google Play services' GoogleApiClient: signs in with the phone's "com.google" account
// from AccountManager, answering on the main thread (not the real SDK)
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        /**
         * The api and scope are ignored and build accepts none, whereas the real builder requires
         * at least one addApi call.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private Account account;
    private boolean connecting, cleared;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        if (connecting || account != null) {
            return;
        }
        connecting = true;
        main.post(() -> {
            connecting = false;
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (!cleared && accounts.length > 0) {
                account = accounts[0];
                callbacks.onConnected(null);
            } else { // starting the sign-in screen lets the user pick the account again
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        new Intent("com.google.android.gms.SIGN_IN"), () -> cleared = false));
            }
        });
    }

    public void disconnect() {
        main.removeCallbacksAndMessages(null);
        connecting = false;
        account = null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return account != null;
    }

    // for the Plus stand-in: the signed-in account (null when not connected) and sign-out
    public Account getAccount() {
        return account;
    }

    public void clearAccount() {
        // Not part of the real client: it only makes the next connect fail with SIGN_IN_REQUIRED
        // until that sign-in screen is started.
        cleared = true;
    }
}
