/*
 * Receives the Facebook login outcome for PaletteSwitcherActivity and records each outcome as an
 * authentication event. Only success continues the flow, by handing the access token to
 * handleFacebookAccessToken; cancel just logs, and error also reports the exception through
 * logException.
 */
package com.melbera.me.activities;

import android.util.Log;

import com.melbera.me.MyPaletteApp;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.FacebookCallback;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final PaletteSwitcherActivity activity;

    FacebookLoginCallback(PaletteSwitcherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.d(PaletteSwitcherActivity.TAG, "facebook:onSuccess:" + loginResult);
        ((MyPaletteApp) activity.getApplication()).trackEvent("authentication", "facebook:success");
        // This starts the Firebase sign-in and the palette reload in the activity.
        activity.handleFacebookAccessToken(loginResult.getAccessToken());
    }

    @Override
    public void onCancel() {
        Log.d(PaletteSwitcherActivity.TAG, "facebook:onCancel");
        ((MyPaletteApp) activity.getApplication()).trackEvent("authentication", "facebook:cancel");
    }

    @Override
    public void onError(FacebookException error) {
        Log.d(PaletteSwitcherActivity.TAG, "facebook:onError", error);
        ((MyPaletteApp) activity.getApplication()).trackEvent("authentication", "facebook:error");
        ((MyPaletteApp) activity.getApplication()).logException(error, false);
    }
}
