// Stand-in for io.jsync's JsonElement (the io.jsync library is served by no registry here).
package io.jsync.json;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common base of {@link JsonObject} and {@link JsonArray}. Both keep their contents as plain
 * maps and lists; nested objects and arrays are stored as their backing map or list.
 */
public abstract class JsonElement implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean isArray() {
        return this instanceof JsonArray;
    }

    public boolean isObject() {
        return this instanceof JsonObject;
    }

    public JsonArray asArray() {
        if (!isArray()) {
            throw new IllegalStateException("This JSON element is not an array");
        }
        return (JsonArray) this;
    }

    public JsonObject asObject() {
        if (!isObject()) {
            throw new IllegalStateException("This JSON element is not an object");
        }
        return (JsonObject) this;
    }

    /** The form a value is stored in: JsonObject and JsonArray become their backing map or list. */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).map;
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).list;
        }
        return value;
    }

    /** The form a value is read out in: maps and lists are wrapped (not copied). */
    @SuppressWarnings("unchecked")
    static Object wrap(Object value) {
        if (value instanceof Map) {
            return new JsonObject((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return new JsonArray((List<Object>) value);
        }
        return value;
    }

    /** Deep copy into plain LinkedHashMap / ArrayList values; byte arrays are cloned. */
    static Object deepCopy(Object value) {
        value = unwrap(value);
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(e.getKey()), deepCopy(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<?>) value) {
                copy.add(deepCopy(o));
            }
            return copy;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    /** Structural equality; numbers compare by value, so 1 (Integer) equals 1L (Long). */
    static boolean valueEquals(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map<?, ?>) a;
            Map<?, ?> mb = (Map<?, ?>) b;
            if (ma.size() != mb.size()) {
                return false;
            }
            for (Map.Entry<?, ?> e : ma.entrySet()) {
                if (!mb.containsKey(e.getKey()) || !valueEquals(e.getValue(), mb.get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            Iterator<?> ia = la.iterator();
            Iterator<?> ib = lb.iterator();
            while (ia.hasNext()) {
                if (!valueEquals(ia.next(), ib.next())) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            if (!isFinite((Number) a) || !isFinite((Number) b)) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
            }
            return toBigDecimal((Number) a).compareTo(toBigDecimal((Number) b)) == 0;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    /** Hash consistent with {@link #valueEquals}. */
    static int valueHash(Object value) {
        value = unwrap(value);
        if (value == null) {
            return 0;
        }
        if (value instanceof Map) {
            int h = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                h += (e.getKey() == null ? 0 : e.getKey().hashCode()) ^ valueHash(e.getValue());
            }
            return h;
        }
        if (value instanceof List) {
            int h = 1;
            for (Object o : (List<?>) value) {
                h = 31 * h + valueHash(o);
            }
            return h;
        }
        if (value instanceof Number) {
            if (!isFinite((Number) value)) {
                return Double.hashCode(((Number) value).doubleValue());
            }
            BigDecimal d = toBigDecimal((Number) value);
            return d.signum() == 0 ? 0 : d.stripTrailingZeros().hashCode();
        }
        if (value instanceof byte[]) {
            return Arrays.hashCode((byte[]) value);
        }
        return value.hashCode();
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private static boolean isFinite(Number n) {
        return !(n instanceof Double || n instanceof Float) || Double.isFinite(n.doubleValue());
    }
}
