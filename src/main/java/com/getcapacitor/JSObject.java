/*
 * Extends JSONObject with getters that return null or a fallback instead of throwing, and with put
 * overloads that swallow JSONException and return this, so puts can be chained without try blocks.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSObject extends JSONObject {
    /**
     * get throws for a missing key, so both a missing key and a value that is not an object return
     * fallback; for {"a":{"x":1}} and key "a", the result is a new JSObject built from the nested
     * object's key names, here just x.
     */
    public final JSObject getJSObject(String key, JSObject fallback) {
        try {
            Object object = get(key);
            if (object instanceof JSONObject) {
                Iterator<String> keys = ((JSONObject) object).keys();
                ArrayList names = new ArrayList();
                while (keys.hasNext()) {
                    names.add(keys.next());
                }
                return new JSObject((JSONObject) object, (String[]) names.toArray(new String[names.size()]));
            }
        } catch (JSONException ignored) {
        }
        return fallback;
    }

    // returns null instead of throwing when the key is missing or holds null
    @Override
    public final String getString(String key) {
        try {
            String string = super.getString(key);
            // The isNull check returns null for a stored JSON null instead of the text
            // super.getString gives for it.
            if (!isNull(key)) {
                return string;
            }
            return null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    @Override
    public final JSONObject put(String key, boolean value) {
        try {
            super.put(key, value);
            return this;
        } catch (JSONException ignored) {
            return this;
        }
    }

    @Override
    public final JSONObject put(String key, int value) {
        try {
            super.put(key, value);
            return this;
        } catch (JSONException ignored) {
            return this;
        }
    }

    @Override
    public final JSONObject put(String key, long value) {
        try {
            super.put(key, value);
            return this;
        } catch (JSONException ignored) {
            return this;
        }
    }

    @Override
    public final JSONObject put(String key, double value) {
        try {
            super.put(key, value);
            return this;
        } catch (JSONException ignored) {
            return this;
        }
    }

    @Override
    public final JSONObject put(String key, Object value) {
        try {
            super.put(key, value);
            return this;
        } catch (JSONException ignored) {
            return this;
        }
    }

    public JSObject() {
    }

    /**
     * Malformed text throws JSONException to the caller, unlike the put overloads.
     */
    public JSObject(String json) throws JSONException {
        super(json);
    }

    /**
     * Takes from source only the keys listed in names.
     */
    public JSObject(JSONObject source, String[] names) throws JSONException {
        super(source, names);
    }
}
