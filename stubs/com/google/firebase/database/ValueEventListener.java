// Stand-in for com.google.firebase.database.ValueEventListener (firebase-database cannot be had
// here): told the value at a path, now and after each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
