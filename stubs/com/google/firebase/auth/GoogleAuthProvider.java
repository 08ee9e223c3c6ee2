// Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth cannot be had here):
// wraps a Google ID token (or access token) as a "google.com" credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken, null);
    }
}
