/**
 * Stand-in for the host program (Confluence): its json.org-style JSON object. Keys keep insertion (text) order.
 * Text is read with org.json's JSONTokener and JSONObject.stringToValue (so integral numbers become Integer, or Long
 * when larger) and written with org.json's quote/numberToString. Nested objects and arrays are held by reference, so
 * a change made through an object or array returned by a getter shows in its parent. put(key, null) removes the key;
 * put(key, collection) stores a JSONArray of the collection's elements, as json.org does.
 */
package com.atlassian.json.jsonorg;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONTokener;

public class JSONObject implements Iterable<String> {
    static final Object NULL = org.json.JSONObject.NULL;

    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String source) {
        JSONTokener tokener = tokener(source);
        try {
            if (tokener.nextClean() != '{') {
                throw tokener.syntaxError("A JSONObject text must begin with '{'");
            }
            readObject(tokener, this);
            expectEnd(tokener);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public Object get(String key) {
        Object value = opt(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + org.json.JSONObject.quote(key) + "] not found.");
        }
        return value;
    }

    public Object opt(String key) {
        return key == null ? null : map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw wrongType(key, "a string");
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return new BigDecimal((String) value).intValue();
            } catch (NumberFormatException e) {
                // falls through to the type error
            }
        }
        throw wrongType(key, "an int");
    }

    public boolean getBoolean(String key) {
        Boolean value = toBoolean(get(key));
        if (value == null) {
            throw wrongType(key, "a Boolean");
        }
        return value;
    }

    public JSONObject getJSONObject(String key) {
        JSONObject value = optJSONObject(key);
        if (value == null) {
            get(key);
            throw wrongType(key, "a JSONObject");
        }
        return value;
    }

    public JSONArray getJSONArray(String key) {
        JSONArray value = optJSONArray(key);
        if (value == null) {
            get(key);
            throw wrongType(key, "a JSONArray");
        }
        return value;
    }

    public String optString(String key) {
        Object value = opt(key);
        return value == null || value == NULL ? "" : value.toString();
    }

    public boolean optBoolean(String key) {
        return Boolean.TRUE.equals(toBoolean(opt(key)));
    }

    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            // A Map value is stored as it is, unlike json.org's put, which wraps a Map in a new
            // JSONObject. So getJSONObject and optJSONObject do not see it, though toString still
            // writes it as an object. A NaN or infinite Double or Float is also accepted here,
            // where json.org's put rejects it; the JSONException comes only when toString reaches
            // numberToString.
            map.put(key, value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
        }
        return this;
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    @Override
    public Iterator<String> iterator() {
        return keys();
    }

    public int length() {
        return map.size();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, map);
        return out.toString();
    }

    private JSONException wrongType(String key, String type) {
        return new JSONException("JSONObject[" + org.json.JSONObject.quote(key) + "] is not " + type + ".");
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }

    // ---- reading (org.json's tokenizer) and writing, shared with JSONArray ----

    static JSONTokener tokener(String source) {
        if (source == null) {
            throw new JSONException("Null JSON text.");
        }
        return new JSONTokener(source);
    }

    static void expectEnd(JSONTokener tokener) {
        if (tokener.nextClean() != 0) {
            throw tokener.syntaxError("Unexpected text after the end of the JSON value");
        }
    }

    static Object readValue(JSONTokener tokener) {
        char c = tokener.nextClean();
        switch (c) {
            case '{':
                JSONObject object = new JSONObject();
                readObject(tokener, object);
                return object;
            case '[':
                JSONArray array = new JSONArray();
                readArray(tokener, array.list());
                return array;
            case '"':
            case '\'':
                return tokener.nextString(c);
            default:
                StringBuilder text = new StringBuilder();
                while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
                    text.append(c);
                    c = tokener.next();
                }
                if (!tokener.end()) {
                    tokener.back();
                }
                String token = text.toString().trim();
                if (token.isEmpty()) {
                    throw tokener.syntaxError("Missing value");
                }
                return org.json.JSONObject.stringToValue(token);
        }
    }

    static void readObject(JSONTokener tokener, JSONObject target) {
        for (;;) {
            char c = tokener.nextClean();
            if (c == 0) {
                throw tokener.syntaxError("A JSONObject text must end with '}'");
            }
            if (c == '}') {
                return;
            }
            tokener.back();
            Object key = readValue(tokener);
            if (key instanceof JSONObject || key instanceof JSONArray) {
                throw tokener.syntaxError("Missing key");
            }
            if (tokener.nextClean() != ':') {
                throw tokener.syntaxError("Expected a ':' after a key");
            }
            if (target.map.containsKey(key.toString())) {
                throw tokener.syntaxError("Duplicate key " + org.json.JSONObject.quote(key.toString()));
            }
            target.map.put(key.toString(), readValue(tokener));
            switch (tokener.nextClean()) {
                case ';':
                case ',':
                    if (tokener.nextClean() == '}') {
                        return;
                    }
                    tokener.back();
                    break;
                case '}':
                    return;
                default:
                    throw tokener.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    static void readArray(JSONTokener tokener, List<Object> target) {
        if (tokener.nextClean() == ']') {
            return;
        }
        tokener.back();
        for (;;) {
            if (tokener.nextClean() == ',') {
                tokener.back();
                target.add(NULL);
            } else {
                tokener.back();
                target.add(readValue(tokener));
            }
            switch (tokener.nextClean()) {
                case ',':
                    if (tokener.nextClean() == ']') {
                        return;
                    }
                    tokener.back();
                    break;
                case ']':
                    return;
                default:
                    throw tokener.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    static void write(StringBuilder out, Object value) {
        if (value == null || value == NULL) {
            out.append("null");
        } else if (value instanceof String) {
            out.append(org.json.JSONObject.quote((String) value));
        } else if (value instanceof Number) {
            try {
                out.append(org.json.JSONObject.numberToString((Number) value));
            } catch (org.json.JSONException e) {
                throw new JSONException(e.getMessage(), e);
            }
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator).append(org.json.JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            String separator = "";
            for (Object element : (Collection<?>) value) {
                out.append(separator);
                write(out, element);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            out.append(value);
        } else {
            out.append(org.json.JSONObject.quote(value.toString()));
        }
    }
}
