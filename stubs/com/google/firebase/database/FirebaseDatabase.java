// Stands in for Firebase Realtime Database (com.google.firebase:firebase-database): the database is
// one local JSON file (DATA_FILE) instead of the Firebase server.
package com.google.firebase.database;

public class FirebaseDatabase {

    /**
     * The JSON file holding the database ("office") and the remote-config values ("remoteconfig").
     * Setting: system property firebase.data.
     */
    public static String DATA_FILE = System.getProperty("firebase.data", "stubs/firebase/firebase-data.json");

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
