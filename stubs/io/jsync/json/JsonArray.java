// Stand-in for io.jsync's JsonArray (the io.jsync library is served by no registry here).
package io.jsync.json;

import io.jsync.json.impl.Json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array backed by a list. Nested objects and arrays are stored as their maps and lists;
 * iteration hands them out wrapped as JsonObject / JsonArray.
 */
public class JsonArray extends JsonElement implements Iterable<Object> {

    private static final long serialVersionUID = 1L;

    final List<Object> list;

    public JsonArray() {
        this.list = new ArrayList<>();
    }

    /** Wraps the given list (no copy). */
    public JsonArray(List<Object> list) {
        this.list = list == null ? new ArrayList<>() : list;
    }

    /** Adds any JSON value; a JsonObject or JsonArray is stored as its contents. */
    public JsonArray add(Object value) {
        list.add(unwrap(value));
        return this;
    }

    public int size() {
        return list.size();
    }

    @Override
    public Iterator<Object> iterator() {
        Iterator<Object> it = list.iterator();
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object next() {
                return wrap(it.next());
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    /** The elements as a deep copy, nested objects and arrays as plain maps and lists. */
    public Object[] toArray() {
        return ((List<?>) deepCopy(list)).toArray();
    }

    public String encode() {
        return Json.encode(list);
    }

    public String encode(boolean pretty) {
        return pretty ? encodePrettily() : encode();
    }

    public String encodePrettily() {
        return Json.encodePrettily(list);
    }

    @Override
    public String toString() {
        return encode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof JsonArray && valueEquals(list, ((JsonArray) o).list));
    }

    @Override
    public int hashCode() {
        return valueHash(list);
    }
}
