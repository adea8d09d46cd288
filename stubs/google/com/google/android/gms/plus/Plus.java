// Stand-in for Google+ Plus: the signed-in account's id and name, sign-out and revoke (not the real SDK)
package com.google.android.gms.plus;

import android.accounts.Account;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = client.getAccount();
            if (account == null) {
                return null;
            }
            // The id is the account name's hash with the sign bit masked off, so it is never
            // negative; it is not a real profile id.
            String id = Integer.toString(account.name.hashCode() & Integer.MAX_VALUE);
            return () -> id;
        }
    }

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : account.name;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            client.clearAccount();
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.clearAccount();
            client.disconnect();
            return new PendingResult<Status>(new Status());
        }
    }
}
