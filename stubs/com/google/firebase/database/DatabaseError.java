// Stands in for Firebase Realtime Database's DatabaseError: a refused read.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
