// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth cannot be had here):
// a sign-in credential of one provider, made by EmailAuthProvider, GoogleAuthProvider or
// FacebookAuthProvider and checked by the stand-in FirebaseAuth.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    /** E-mail for "password", the token for the social providers. */
    final String identifier;
    final String password;

    AuthCredential(String provider, String identifier, String password) {
        this.provider = provider;
        this.identifier = identifier;
        this.password = password;
    }
}
