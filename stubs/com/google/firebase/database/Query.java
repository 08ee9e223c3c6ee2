// Stand-in for com.google.firebase.database.Query (firebase-database cannot be had here): a path
// of the in-process tree of the stand-in FirebaseDatabase, with its value listeners.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener);
    }

    /** Nothing to do: the whole tree is always local. */
    public void keepSynced(boolean keepSynced) {}
}
