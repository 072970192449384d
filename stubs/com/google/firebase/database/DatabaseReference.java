// Stands in for Firebase Realtime Database's DatabaseReference: a path into the JSON file
// FirebaseDatabase.DATA_FILE.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Reads the data at this path once; the answer arrives on the main thread, as Firebase's does. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Object value = new JSONObject(new String(Files.readAllBytes(Paths.get(FirebaseDatabase.DATA_FILE)), StandardCharsets.UTF_8));
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(segment) : null;
                }
            }
            final DataSnapshot snapshot = new DataSnapshot(value);
            main.post(() -> listener.onDataChange(snapshot));
        } catch (IOException | JSONException e) {
            // No database to read: the read is refused.
            main.post(() -> listener.onCancelled(new DatabaseError()));
        }
    }
}
