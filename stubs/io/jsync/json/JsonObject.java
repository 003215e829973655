// Stand-in for io.jsync's JsonObject (the io.jsync library is served by no registry here).
package io.jsync.json;

import io.jsync.json.impl.Json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object backed by a map. Nested objects and arrays are stored as their maps and lists
 * and read out wrapped as JsonObject / JsonArray views over the same data.
 */
public class JsonObject extends JsonElement {

    private static final long serialVersionUID = 1L;

    final Map<String, Object> map;

    public JsonObject() {
        this.map = new LinkedHashMap<>();
    }

    /** Wraps the given map (no copy). */
    public JsonObject(Map<String, Object> map) {
        this.map = map == null ? new LinkedHashMap<>() : map;
    }

    /** Parses a JSON object text. */
    @SuppressWarnings("unchecked")
    public JsonObject(String json) {
        Map<String, Object> parsed = Json.decodeValue(json, Map.class);
        if (parsed == null) {
            throw new IllegalArgumentException("JSON text is not an object: " + json);
        }
        this.map = parsed;
    }

    public JsonObject putString(String fieldName, String value) {
        map.put(fieldName, value);
        return this;
    }

    public JsonObject putNumber(String fieldName, Number value) {
        map.put(fieldName, value);
        return this;
    }

    public JsonObject putBoolean(String fieldName, Boolean value) {
        map.put(fieldName, value);
        return this;
    }

    public JsonObject putObject(String fieldName, JsonObject value) {
        map.put(fieldName, value == null ? null : value.map);
        return this;
    }

    public JsonObject putArray(String fieldName, JsonArray value) {
        map.put(fieldName, value == null ? null : value.list);
        return this;
    }

    /** Stores the bytes; they encode as a base64 string. */
    public JsonObject putBinary(String fieldName, byte[] value) {
        map.put(fieldName, value);
        return this;
    }

    public JsonObject putValue(String fieldName, Object value) {
        map.put(fieldName, unwrap(value));
        return this;
    }

    public String getString(String fieldName) {
        return (String) map.get(fieldName);
    }

    public String getString(String fieldName, String def) {
        String value = getString(fieldName);
        return value == null ? def : value;
    }

    public byte[] getBinary(String fieldName) {
        return (byte[]) map.get(fieldName);
    }

    public Number getNumber(String fieldName) {
        return (Number) map.get(fieldName);
    }

    public Number getNumber(String fieldName, Number def) {
        Number value = getNumber(fieldName);
        return value == null ? def : value;
    }

    public Long getLong(String fieldName) {
        Number value = getNumber(fieldName);
        return value == null ? null : value.longValue();
    }

    public Long getLong(String fieldName, long def) {
        Long value = getLong(fieldName);
        return value == null ? def : value;
    }

    public Integer getInteger(String fieldName) {
        Number value = getNumber(fieldName);
        return value == null ? null : value.intValue();
    }

    public Integer getInteger(String fieldName, int def) {
        Integer value = getInteger(fieldName);
        return value == null ? def : value;
    }

    public Boolean getBoolean(String fieldName) {
        return (Boolean) map.get(fieldName);
    }

    public Boolean getBoolean(String fieldName, boolean def) {
        Boolean value = getBoolean(fieldName);
        return value == null ? def : value;
    }

    @SuppressWarnings("unchecked")
    public JsonObject getObject(String fieldName) {
        Object value = map.get(fieldName);
        if (value == null || value instanceof JsonObject) {
            return (JsonObject) value;
        }
        return new JsonObject((Map<String, Object>) value);
    }

    public JsonObject getObject(String fieldName, JsonObject def) {
        JsonObject value = getObject(fieldName);
        return value == null ? def : value;
    }

    @SuppressWarnings("unchecked")
    public JsonArray getArray(String fieldName) {
        Object value = map.get(fieldName);
        if (value == null || value instanceof JsonArray) {
            return (JsonArray) value;
        }
        return new JsonArray((List<Object>) value);
    }

    public JsonArray getArray(String fieldName, JsonArray def) {
        JsonArray value = getArray(fieldName);
        return value == null ? def : value;
    }

    /** The field's value; nested maps and lists come back as JsonObject / JsonArray. */
    public Object getValue(String fieldName) {
        return wrap(map.get(fieldName));
    }

    /** Same as {@link #getValue(String)}. */
    public boolean containsField(String fieldName) {
        return map.containsKey(fieldName);
    }

    /** Removes the field and returns its former value (wrapped like {@link #getValue}). */
    public Object removeField(String fieldName) {
        return wrap(map.remove(fieldName));
    }

    /** A live view of the field names. */
    public Set<String> getFieldNames() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    /** A deep copy as plain maps and lists. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> toMap() {
        return (Map<String, Object>) deepCopy(map);
    }

    public JsonObject copy() {
        return new JsonObject(toMap());
    }

    public String encode() {
        return Json.encode(map);
    }

    public String encode(boolean pretty) {
        return pretty ? encodePrettily() : encode();
    }

    public String encodePrettily() {
        return Json.encodePrettily(map);
    }

    @Override
    public String toString() {
        return encode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof JsonObject && valueEquals(map, ((JsonObject) o).map));
    }

    @Override
    public int hashCode() {
        return valueHash(map);
    }
}
