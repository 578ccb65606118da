// Stand-in for the platform's query filter (kd.bos ORM): a condition tree that evaluates itself against a stored row.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in convenience: whether the row matches this filter and the ones and-ed/or-ed onto it, in order. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(row) : result || other.test(row);
        }
        return result;
    }

    /** Stand-in convenience: whether the row matches every filter of the array (null entries ignored). */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null) {
            return true;
        }
        List<Object> candidates = new ArrayList<>();
        collect(row, property, candidates);
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object v : candidates) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches: walks references (declared ones held by id too), and every row of an entry collection. */
    public static void collect(Object node, String path, List<Object> out) {
        if (!(node instanceof DynamicObject)) {
            if (node instanceof Number && "id".equals(path)) {
                out.add(node);
            }
            return;
        }
        DynamicObject row = (DynamicObject) node;
        if (row.getValues().containsKey(path)) {
            Object v = row.getValues().get(path);
            if (v instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) v);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (path.endsWith("_id")) {
                collect(row, path.substring(0, path.length() - 3) + ".id", out);
            }
            return;
        }
        String rest = path.substring(dot + 1);
        Object head = row.reach(path.substring(0, dot), rest);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject e : (DynamicObjectCollection) head) {
                collect(e, rest, out);
            }
        } else {
            collect(head, rest, out);
        }
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                // A field holding null counts as empty, zero or false here, so it passes "!=" and
                // "<>" against any value that is not one of those. For example, null != 5 is true.
                // In SQL a comparison with NULL is never true, so the database would drop that
                // row.
                return !eq(v, value);
            case "in":
                return values().stream().anyMatch(x -> eq(v, x));
            case "not in":
                return values().stream().noneMatch(x -> eq(v, x));
            case ">":
                return compare(v, value) > 0 && v != null;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "like":
                return v != null && like(String.valueOf(v), String.valueOf(value));
            case "not like":
                // A null field passes "not like" here, whereas in SQL NULL NOT LIKE a pattern is
                // not true and the row is left out.
                return v == null || !like(String.valueOf(v), String.valueOf(value));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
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
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Equality as the database sees it: references by id, numbers by value, dates by instant, empty as 0/false/"". */
    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || other instanceof Boolean && !(Boolean) other
                    || other instanceof BigDecimal && ((BigDecimal) other).signum() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException ex) {
                return a.toString().compareTo(b.toString());
            }
        }
        // Strings, and any pair without a number or date, are ordered by Java's String.compareTo,
        // which is case-sensitive and goes by UTF-16 code units. A database orders strings by its
        // collation instead. ORM.sort uses this method too, so orderBy on text can give a
        // different order from the database.
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = o.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static Object norm(Object o) {
        if (o instanceof DynamicObject) {
            return BigDecimal.valueOf(DynamicObject.toLong(o));
        }
        if (o instanceof Number) {
            return o instanceof BigDecimal ? o : new BigDecimal(o.toString());
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Date || o instanceof java.time.temporal.Temporal) {
            return DynamicObject.toDate(o);
        }
        if (o instanceof Character) {
            return o.toString();
        }
        return o;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
