/*
 * Stand-in for Facebook's Android SDK (CallbackManager): results go to LoginManager's callback.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    public FacebookCallback<LoginResult> loginCallback;

    /**
     * Unlike the SDK, this ignores requestCode and handles any result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginCallback == null) return false;
        LoginManager.getInstance().onActivityResult(resultCode, data, loginCallback);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
