package garveto.core.data.predicates;

import com.hazelcast.query.Predicate;
import com.hazelcast.query.impl.QueryableEntry;

import java.util.Map;

/**
 * With a prefix alone, matches the entries whose key starts with it. With an attribute and a
 * prefix, matches the entries whose value holds a string attribute that starts with the prefix.
 */
public class KeyStartsWithPredicate implements Predicate<Object, Object> {
    private final String attribute;
    private final String prefix;

    public KeyStartsWithPredicate(String prefix) {
        this(null, prefix);
    }

    public KeyStartsWithPredicate(String attribute, String prefix) {
        this.attribute = attribute;
        this.prefix = prefix;
    }

    @Override
    public boolean apply(Map.Entry<Object, Object> entry) {
        Object value = attribute == null ? entry.getKey() : ((QueryableEntry) entry).getAttributeValue(attribute);
        return value instanceof String && ((String) value).startsWith(prefix);
    }
}
