// Stand-in for com.google.firebase.database.DatabaseError (firebase-database cannot be had
// here): the in-process tree never refuses a read, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {}
}
