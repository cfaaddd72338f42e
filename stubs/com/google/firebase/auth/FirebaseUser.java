// Stand-in for Firebase Auth's FirebaseUser (Firebase is not available here): the signed-in user,
// made by the FirebaseAuth stand-in.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    /** The user's id: here, the Facebook access token the user signed in with. */
    public String getUid() {
        return uid;
    }
}
