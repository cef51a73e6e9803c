/**
 * Stand-in for the host program (Confluence): its json.org-style JSON array, read and written like JSONObject
 * (org.json tokenizer). Elements are held by reference, so changes made through returned elements show here.
 */
package com.atlassian.json.jsonorg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONTokener;

public class JSONArray implements Iterable<Object> {
    private final List<Object> list;

    public JSONArray() {
        list = new ArrayList<>();
    }

    public JSONArray(String source) {
        this();
        JSONTokener tokener = JSONObject.tokener(source);
        try {
            if (tokener.nextClean() != '[') {
                throw tokener.syntaxError("A JSONArray text must start with '['");
            }
            JSONObject.readArray(tokener, list);
            JSONObject.expectEnd(tokener);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public JSONArray(Collection<?> elements) {
        this();
        for (Object element : elements) {
            put(element);
        }
    }

    List<Object> list() {
        return list;
    }

    public Object get(int index) {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return list.get(index);
    }

    public String getString(int index) {
        Object value = get(index);
        if (value instanceof String) {
            return (String) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a string.");
    }

    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONObject optJSONObject(int index) {
        Object value = index < 0 || index >= list.size() ? null : list.get(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public int length() {
        return list.size();
    }

    public JSONArray put(Object value) {
        // Null is stored as JSONObject.NULL, so get returns that marker. json.org's JSONArray adds
        // the null itself, and its get then reports that index as not found.
        list.add(value == null ? JSONObject.NULL : value);
        return this;
    }

    /** The elements as JSONObjects; an element of another type throws JSONException when reached. */
    public Iterable<JSONObject> objects() {
        return () -> new Iterator<JSONObject>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < list.size();
            }

            @Override
            public JSONObject next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return getJSONObject(next++);
            }
        };
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        JSONObject.write(out, list);
        return out.toString();
    }
}
