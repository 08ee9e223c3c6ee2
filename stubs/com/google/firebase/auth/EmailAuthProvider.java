// Stand-in for com.google.firebase.auth.EmailAuthProvider (firebase-auth cannot be had here):
// makes an e-mail + password credential for re-authentication.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {}

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password);
    }
}
