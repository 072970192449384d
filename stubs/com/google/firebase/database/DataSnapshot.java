// Stands in for Firebase Realtime Database's DataSnapshot: the value read from the JSON file at one
// path.
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The children in key order, as Firebase gives them; none when there is no object here. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            for (String key : keys) {
                children.add(new DataSnapshot(object.opt(key)));
            }
        }
        return children;
    }

    /** A new valueType (public no-arg constructor) whose public fields take the values of the same names. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        try {
            JSONObject object = (JSONObject) value;
            T result = valueType.getConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                if (object.has(field.getName())) {
                    field.set(result, field.getType() == String.class ? object.getString(field.getName()) : object.get(field.getName()));
                }
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException("Can't convert to " + valueType.getName(), e);
        }
    }
}
