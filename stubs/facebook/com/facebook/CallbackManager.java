// Stand-in for the Facebook SDK's CallbackManager: passes login answers on (not the real SDK).
package com.facebook;

import android.content.Intent;
import com.facebook.login.LoginManager;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean login = requestCode == LoginManager.REQUEST_CODE;
        if (login) LoginManager.getInstance().onLoginResult(this, resultCode, data);
        return login;
    }
}
