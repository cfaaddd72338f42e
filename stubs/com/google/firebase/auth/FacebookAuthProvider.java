// Stand-in for Firebase Auth's FacebookAuthProvider (Firebase is not available here): turns a
// Facebook access token into a credential for the FirebaseAuth stand-in.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    private static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new FacebookCredential(accessToken);
    }

    /** A Facebook credential; FirebaseAuth reads its token. */
    static final class FacebookCredential extends AuthCredential {

        final String accessToken;

        FacebookCredential(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public String getProvider() {
            return PROVIDER_ID;
        }
    }
}
