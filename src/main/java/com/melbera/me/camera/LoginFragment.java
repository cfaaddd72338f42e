/*
 * Shows a sign-in form whose login button asks for email and public profile read permissions; no
 * login callback is registered here.
 */
package com.melbera.me.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melbera.me.autumn.R;
import com.facebook.login.widget.LoginButton;

public class LoginFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.palette_switcher_login_form, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        LoginButton loginButton = v.findViewById(R.id.facebook_login_button);
        // Permissions are set as soon as the view exists, before the button can be tapped.
        loginButton.setReadPermissions("email", "public_profile");
    }
}
