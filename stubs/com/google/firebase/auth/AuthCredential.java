// Stand-in for Firebase Auth's AuthCredential (Firebase is not available here): what a sign-in
// provider hands to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {

    /** The provider id, e.g. "facebook.com". */
    public abstract String getProvider();
}
