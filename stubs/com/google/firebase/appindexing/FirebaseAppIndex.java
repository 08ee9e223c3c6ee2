// Stand-in for com.google.firebase.appindexing.FirebaseAppIndex (firebase-appindexing cannot be
// had here): keeps, in this process, every Indexable it is given. getUpdatedIndexables() is the
// stand-in's own, so tests can read them.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private final List<Indexable> updated = new ArrayList<>();

    private FirebaseAppIndex() {}

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        updated.addAll(Arrays.asList(indexables));
        return Tasks.forResult(null);
    }

    /** Everything given to update(), oldest first. */
    public synchronized List<Indexable> getUpdatedIndexables() {
        return new ArrayList<>(updated);
    }
}
