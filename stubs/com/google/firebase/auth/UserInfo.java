// Stand-in for com.google.firebase.auth.UserInfo (firebase-auth cannot be had here): one
// provider's view of a user; FirebaseUser.getProviderData() lists them ("firebase", then
// "password", "google.com" or "facebook.com").
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    @Nullable
    Uri getPhotoUrl();

    String getEmail();
}
