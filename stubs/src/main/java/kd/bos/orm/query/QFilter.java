/*
 * Stand-in for the platform's query condition: property path, operator and value, combined in
 * place with and/or, and evaluated against in-memory records by the entity store.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String operator;
    private final Object value;
    /** The and-ed and or-ed filters in the order they were joined; true marks an and. */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String operator, Object value) {
        this.property = property.trim();
        this.operator = operator.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            joined.add(new Object[] {true, filter});
        }
        return this;
    }

    public QFilter and(String property, String operator, Object value) {
        return and(new QFilter(property, operator, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            joined.add(new Object[] {false, filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** This condition, then each joined filter folded in from the left. */
    public boolean test(DynamicObject record) {
        // The platform's QFilter is turned into a SQL condition for the database to evaluate,
        // whereas this stub tests each in-memory record itself and folds the joined filters
        // strictly from the left, so a.and(b).or(c) is tested as (a and b) or c.
        boolean result = testOwn(record);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(record);
            result = (Boolean) join[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject record) {
        if ("1".equals(property) && !record.getValues().containsKey("1")) {
            return compare(1, value) == 0;
        }
        for (Object actual : record.resolve(property, true)) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (operator) {
            case "=":
                return value != null && compare(actual, value) == 0;
            case "!=":
            case "<>":
                return value == null ? actual != null : compare(actual, value) != 0;
            case "in":
                return values().stream().anyMatch(v -> v != null && compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> v != null && compare(actual, v) == 0);
            case ">":
                return actual != null && value != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && compare(actual, value) <= 0;
            case "like":
                return actual != null && like(key(actual), String.valueOf(value));
            case "is null":
                return actual == null || key(actual).isEmpty();
            case "is not null":
                return actual != null && !key(actual).isEmpty();
            default:
                throw new IllegalArgumentException("unknown operator " + operator);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /**
     * Only % is a wildcard here, and an underscore matches only itself; in the SQL LIKE that the
     * platform's filter becomes, an underscore stands for any single character.
     */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Compares a stored value with a filter value: ids for records, numbers, dates, trimmed text. */
    static int compare(Object actual, Object expected) {
        Object left = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        Object right = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal leftNumber = number(left == null && right instanceof Number ? 0 : left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        return key(left).compareTo(key(right));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    private static String key(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value.toString().trim();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + operator + " " + value);
        for (Object[] join : joined) {
            text.append((Boolean) join[0] ? " and (" : " or (").append(join[1]).append(')');
        }
        return text.toString();
    }
}
