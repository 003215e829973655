// Stand-in for io.jsync's CaseInsensitiveMultiMap (the io.jsync library is served by no registry here).
package io.jsync.impl;

import io.jsync.MultiMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A {@link MultiMap} whose names match ignoring case. Pairs keep their insertion order and the
 * name spelling they were added with.
 */
public class CaseInsensitiveMultiMap implements MultiMap {

    private final List<Map.Entry<String, String>> entries = new ArrayList<>();

    @Override
    public String get(String name) {
        for (Map.Entry<String, String> e : entries) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    @Override
    public List<String> getAll(String name) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> e : entries) {
            if (e.getKey().equalsIgnoreCase(name)) {
                values.add(e.getValue());
            }
        }
        return values;
    }

    @Override
    public boolean contains(String name) {
        return get(name) != null;
    }

    /** The names, deduplicated and looked up ignoring case. */
    @Override
    public Set<String> names() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> e : entries) {
            names.add(e.getKey());
        }
        return names;
    }

    @Override
    public MultiMap add(String name, String value) {
        if (name == null || value == null) {
            throw new NullPointerException("MultiMap names and values cannot be null");
        }
        entries.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
        return this;
    }

    @Override
    public MultiMap set(String name, String value) {
        entries.removeIf(e -> e.getKey().equalsIgnoreCase(name));
        return add(name, value);
    }

    /** Every name/value pair, in order; the map itself is not changed through it. */
    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(entries)).iterator();
    }
}
