/*
 * Wraps org.json's JSONObject so that reads return a caller-supplied default or null instead of
 * throwing, and writes swallow JSONException. Any existing JSONObject can be turned into this type
 * by copying its keys, and nested objects are converted the same way when they are read. Only the
 * string-parsing constructor still throws a checked exception. Failures inside the static
 * converter are rethrown unchecked.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class y_2 extends JSONObject {

    /**
     * Collects every key into an array first because the copying constructor takes a String[] of
     * names. A JSONException from that constructor escapes unchecked, so callers need no try
     * block.
     */
    public static y_2 a(JSONObject jsonObject) {
        try {
            Iterator<String> iterator = jsonObject.keys();
            ArrayList<String> keys = new ArrayList<>();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            return new y_2(jsonObject, keys.toArray(new String[keys.size()]));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * org.json's getBoolean also accepts the strings "true" and "false" in any case. A missing
     * key, null or any other value yields defaultValue.
     */
    public final Boolean b(String key, Boolean defaultValue) {
        try {
            return getBoolean(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * getInt coerces numbers and numeric strings, so 3.7 or "3.7" gives 3. Anything else, or a
     * missing key, yields defaultValue.
     */
    public final Integer c(String key, Integer defaultValue) {
        try {
            return getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public final y_2 d(
        String key,
        y_2 defaultValue
    ) {
        try {
            Object obj = get(key);
            if (obj instanceof JSONObject) {
                // A nested object is re-wrapped into a new instance of this class. Arrays,
                // strings, JSON null and missing keys all fall through to defaultValue.
                return y_2.a((JSONObject) obj);
            } else {
                return defaultValue;
            }
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    @Override
    public final String getString(String key) {
        // Routing the inherited getString through e changes its contract: it returns null instead
        // of throwing on a missing key.
        return e(key);
    }

    public final String e(String key) {
        try {
            String value = super.getString(key);
            // super.getString turns a JSON null into the text "null", so isNull is checked to
            // return a real null instead. Other non-strings are stringified, so 5 gives "5".
            return isNull(key) ? null : value;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public final JSONObject put(String name, boolean value) {
        try {
            // A JSONException from org.json, for example on a null name, is dropped and the object
            // stays unchanged. Returning this keeps the chaining style of the base put.
            super.put(name, value);
        } catch (JSONException ignored) {}
        return this;
    }

    /**
     * Same write as the boolean put, but with no return value. The int, long, Object and String
     * variants below follow the same pattern.
     */
    public final void j(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {}
    }

    @Override
    public final JSONObject put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {}
        return this;
    }

    public final void f(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {}
    }

    @Override
    public final JSONObject put(String name, long value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {}
        return this;
    }

    public final void g(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {}
    }

    @Override
    public final JSONObject put(String name, double value) {
        try {
            // org.json rejects NaN and infinite doubles, so such a value is silently not stored.
            super.put(name, value);
        } catch (JSONException ignored) {}
        return this;
    }

    @Override
    public final JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {}
        return this;
    }

    public final void h(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {}
    }

    public final void i(String key, String value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {}
    }

    public y_2() {}

    /**
     * Unlike the other members, this throws JSONException on malformed JSON text.
     */
    public y_2(String json) throws JSONException {
        super(json);
    }

    public y_2(JSONObject jsonObject, String[] names) throws JSONException {
        super(jsonObject, names);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception passes the
        // compiler unchecked. The method never returns, and callers write "throw" before it only
        // to satisfy flow analysis.
        throw (T) thrown;
    }
}
