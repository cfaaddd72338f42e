// Stand-in for Firebase Auth's AuthResult (Firebase is not available here): the result of a
// successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {

    /** The user now signed in. */
    FirebaseUser getUser();
}
