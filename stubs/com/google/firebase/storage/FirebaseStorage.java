// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage cannot be had here):
// keeps uploaded objects in this process, by path, instead of a Cloud Storage bucket.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** Stored objects by path ("Users/u1/photo/u1.jpg"); the bucket name is not kept. */
    final Map<String, byte[]> objects = new HashMap<>();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Takes a "gs://bucket/path" address. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (fullUrl == null || !fullUrl.startsWith("gs://")) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        String rest = fullUrl.substring("gs://".length());
        int slash = rest.indexOf('/');
        return new StorageReference(this, slash < 0 ? "" : rest.substring(slash + 1));
    }
}
