// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth cannot be had here):
// the result of a successful sign-in or registration.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
