// Stand-in for Firebase Auth, a sign-in service that is not served here. The user signed in is the
// one whose id the system property firebase.user holds; that id is also the user's ID token.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
