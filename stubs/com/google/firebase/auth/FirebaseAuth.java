// Stand-in for Firebase Auth's FirebaseAuth (Firebase is not available here): a sign-in that
// happens in the process. There is no user until signInWithCredential gets a Facebook credential
// with a token; the user's uid is then that token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {

        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in with a Facebook credential. The Task fails, and the signed-in user (if any) stays,
     * for any other credential or an empty token.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {

        String token = credential instanceof FacebookAuthProvider.FacebookCredential
                ? ((FacebookAuthProvider.FacebookCredential) credential).accessToken : null;

        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException(
                    "The supplied auth credential is malformed or has expired."));
        }

        final FirebaseUser user = new FirebaseUser(token);
        currentUser = user;

        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
