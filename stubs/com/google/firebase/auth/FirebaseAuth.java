// Stand-in for Firebase Auth, a sign-in service that is not served here. The user signed in is the
// one whose id the system property firebase.user holds; that id is also the user's ID token.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.user");
        return uid == null ? null : new FirebaseUser(uid);
    }

    public void signOut() {
        System.clearProperty("firebase.user");
    }
}
