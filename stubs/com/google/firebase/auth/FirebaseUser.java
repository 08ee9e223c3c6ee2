// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth cannot be had here): an
// account of the stand-in FirebaseAuth, kept in the process. The same object is handed out for
// the account every time, so a profile change shows wherever the user is held.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {
    final String uid;
    final String email;
    String password;
    String displayName;
    Uri photoUrl;
    /** Provider ids linked to the account: "password", "google.com", "facebook.com". */
    final List<String> providers = new ArrayList<>();
    boolean deleted;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public List<? extends UserInfo> getProviderData() {
        synchronized (FirebaseAuth.LOCK) {
            List<UserInfo> list = new ArrayList<>();
            list.add(this);
            for (String provider : providers) {
                list.add(new ProviderEntry(provider));
            }
            return list;
        }
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.LOCK) {
            if (deleted) return FirebaseAuth.failed(FirebaseAuth.NO_USER);
            if (request.nameSet) displayName = request.displayName;
            if (request.photoSet) photoUrl = request.photoUri;
            return Tasks.forResult(null);
        }
    }

    /**
     * Succeeds however long ago the user signed in. The real updatePassword can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> updatePassword(String newPassword) {
        synchronized (FirebaseAuth.LOCK) {
            if (deleted) return FirebaseAuth.failed(FirebaseAuth.NO_USER);
            if (newPassword == null || newPassword.length() < 6) {
                return FirebaseAuth.failed(FirebaseAuth.WEAK_PASSWORD);
            }
            password = newPassword;
            return Tasks.forResult(null);
        }
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.getInstance().reauthenticate(this, credential);
    }

    /**
     * Likewise needs no recent sign-in. The real delete() can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }

    /** One entry of getProviderData() for a linked provider. */
    private final class ProviderEntry implements UserInfo {
        private final String providerId;

        ProviderEntry(String providerId) {
            this.providerId = providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Uri getPhotoUrl() {
            return photoUrl;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }
}
