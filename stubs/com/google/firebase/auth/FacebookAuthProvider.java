// Stand-in for com.google.firebase.auth.FacebookAuthProvider (firebase-auth cannot be had here):
// wraps a Facebook access token as a "facebook.com" credential.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {}

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
