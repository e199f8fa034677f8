// Stand-in for com.facebook.CallbackManager from the Facebook SDK, which can't be had here.
package com.facebook;

import android.content.Intent;

/**
 * Holds where login results go (see login/LoginManager.registerCallback). The login stand-in
 * starts no activity, so no activity result is ever one of its own.
 */
public interface CallbackManager {

    /** Returns true when the result belonged to a Facebook request; here always false. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
