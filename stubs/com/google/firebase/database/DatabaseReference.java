// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database cannot be had
// here): reads and writes one path of the in-process tree of the stand-in FirebaseDatabase.
// Writes finish at once; the returned Task is a real, already finished play-services Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path);
    }

    /** pathString may hold several segments ("a/b/c"). */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    /** null removes the value and everything under it. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.getInstance().set(path, value);
        return Tasks.forResult(null);
    }

    /** Each key is a path under this one (it may hold several segments); all are written at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        FirebaseDatabase.getInstance().update(path, update);
        return Tasks.forResult(null);
    }
}
