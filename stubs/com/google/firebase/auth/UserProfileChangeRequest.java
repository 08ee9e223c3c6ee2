// Stand-in for com.google.firebase.auth.UserProfileChangeRequest (firebase-auth cannot be had
// here): a display name and/or photo to put on the profile; what is not set stays unchanged.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    final boolean nameSet;
    final String displayName;
    final boolean photoSet;
    final Uri photoUri;

    private UserProfileChangeRequest(Builder b) {
        nameSet = b.nameSet;
        displayName = b.displayName;
        photoSet = b.photoSet;
        photoUri = b.photoUri;
    }

    public static class Builder {
        private boolean nameSet;
        private String displayName;
        private boolean photoSet;
        private Uri photoUri;

        public Builder setDisplayName(String displayName) {
            this.nameSet = true;
            this.displayName = displayName;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoSet = true;
            this.photoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
