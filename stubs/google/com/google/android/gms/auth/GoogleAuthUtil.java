// Stand-in for Google Play services' GoogleAuthUtil: the token is the AccountManager's auth token of the
// account for the scope (not the real SDK)
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String token = am.peekAuthToken(account, scope);
                if (token == null) {
                    throw new UserRecoverableAuthException("NeedPermission",
                            new Intent("com.google.android.gms.auth.CONSENT").putExtra("scope", scope));
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
