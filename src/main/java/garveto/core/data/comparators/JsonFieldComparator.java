/*
 * Orders map entries by a numeric field read from their JsonObject values, ascending by default or
 * descending when reversed. compare unwraps both entries and reads the named field from each
 * object; when both values are Numbers it delegates to compareTo, and any other combination ties.
 */
package garveto.core.data.comparators;

import io.jsync.json.JsonObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Map;

public class JsonFieldComparator implements Comparator, Serializable {
    /**
     * Name of the JsonObject field to compare; the constructor rejects null, so containsField
     * always receives a real key.
     */
    private String field;
    private boolean reversed = false;

    public JsonFieldComparator(String field) {
        this(field, false);
    }

    public JsonFieldComparator(String field, boolean reversed) {
        if (field == null) {
            throw new IllegalArgumentException("Your field cannot be null.");
        }
        this.field = field;
        this.reversed = reversed;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Non-entry arguments, non-JsonObject values, a field missing on either side or a
        // non-numeric value all fall through to 0, so such elements tie with everything.
        if (o1 instanceof Map.Entry && o2 instanceof Map.Entry) {
            Map.Entry entry1 = (Map.Entry) o1;
            Map.Entry entry2 = (Map.Entry) o2;
            if (entry1.getValue() instanceof JsonObject && entry2.getValue() instanceof JsonObject) {
                JsonObject obj1 = (JsonObject) entry1.getValue();
                JsonObject obj2 = (JsonObject) entry2.getValue();
                if (obj1.containsField(field) && obj2.containsField(field)) {
                    Object val1 = obj1.getValue(field);
                    Object val2 = obj2.getValue(field);
                    if (val1 instanceof Number && val2 instanceof Number) {
                        Number numb1 = (Number) val1;
                        Number numb2 = (Number) val2;
                        if (reversed) {
                            int resp = compareTo(numb1, numb2);
                            // BigDecimal.compareTo yields only -1, 0 or 1, so these three branches
                            // invert every possible result.
                            if (resp == 1) {
                                return -1;
                            } else if (resp == -1) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } else {
                            return compareTo(numb1, numb2);
                        }
                    }
                }
            }
        }

        return 0;
    }

    private static int compareTo(Number n1, Number n2) {
        // Both values go through doubleValue, so an Integer 3 and a Double 3.0 compare as 0.
        BigDecimal b1 = new BigDecimal(n1.doubleValue());
        BigDecimal b2 = new BigDecimal(n2.doubleValue());
        return b1.compareTo(b2);
    }
}
