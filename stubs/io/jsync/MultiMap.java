// Stand-in for io.jsync's MultiMap (the io.jsync library is served by no registry here).
package io.jsync;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * String names mapped to one or more string values, e.g. HTTP headers or query parameters.
 * Iteration yields every name/value pair in order. Implementations decide whether names are
 * case-sensitive; {@link io.jsync.impl.CaseInsensitiveMultiMap} ignores case.
 */
public interface MultiMap extends Iterable<Map.Entry<String, String>> {

    /** The first value for the name, or null. */
    String get(String name);

    /** All values for the name, in order; empty if there are none. */
    List<String> getAll(String name);

    boolean contains(String name);

    Set<String> names();

    /** Adds a value, keeping any earlier values for the name. */
    MultiMap add(String name, String value);

    /** Replaces all values for the name with this one. */
    MultiMap set(String name, String value);
}
