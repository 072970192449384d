// Stands in for Firebase Remote Config (com.google.firebase:firebase-config): the fetched values are
// the "remoteconfig" object of the local JSON file FirebaseDatabase.DATA_FILE.
package com.google.firebase.remoteconfig;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Application app;
    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig(Application app) {
        this.app = app;
    }

    /** One instance for the running app, as Firebase keeps one per process. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> settings;
    }

    /** Reads the defaults from an XML resource: <defaultsMap><entry><key>..</key><value>..</value></entry>. */
    public synchronized void setDefaults(int resourceId) {
        try (XmlResourceParser parser = app.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w("FirebaseRemoteConfig", "Can't read the defaults: " + e);
        }
    }

    /**
     * Fetches the values from the data file; they take effect once activateFetched() is called. The
     * file is read anew each time, so there is no cache to expire.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        try {
            JSONObject values = new JSONObject(new String(Files.readAllBytes(Paths.get(FirebaseDatabase.DATA_FILE)), StandardCharsets.UTF_8))
                    .getJSONObject("remoteconfig");
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, values.getString(key));
            }
            synchronized (this) {
                fetched = map;
            }
            return new FetchTask(true);
        } catch (IOException | JSONException e) {
            return new FetchTask(false);
        }
    }

    /** Makes the last fetched values the active ones; false when there were none to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The active value, else the default, else "". */
    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    /** A finished fetch; its listeners are called on the main thread. */
    private static class FetchTask extends Task<Void> {

        private final boolean successful;

        FetchTask(boolean successful) {
            this.successful = successful;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public Task<Void> addOnCompleteListener(Activity activity, OnCompleteListener<Void> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }
}
