// Stand-in for the kd.bos host: a query condition; and/or chain in place, evaluated in memory by test(DynamicObject)
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.Values;

/**
 * Evaluation turns the operator into trimmed lower case with single spaces. It then gathers every
 * value the property path reaches, walking entry rows, referenced objects and fbasedataid rows,
 * with null standing for nothing found, and the filter holds if any one of those values matches.
 * Before comparing, objects are reduced to their primary keys and locale strings to text, and the
 * comparison is numeric where both sides read as numbers. An operator outside the listed set
 * throws IllegalArgumentException.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> ops = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) { return chain("AND", other); }

    public QFilter or(QFilter other) { return chain("OR", other); }

    /** Evaluates this filter and its chain (AND before OR) against a record. */
    public boolean test(DynamicObject obj) {
        boolean result = false;
        boolean group = testSelf(obj);
        for (int i = 0; i < ops.size(); i++) {
            if ("AND".equals(ops.get(i))) {
                group = group & nests.get(i).test(obj);
            } else {
                result |= group;
                group = nests.get(i).test(obj);
            }
        }
        return result || group;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(show(value));
        for (int i = 0; i < ops.size(); i++) {
            sb.append(' ').append(ops.get(i)).append(" (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }

    private QFilter chain(String op, QFilter other) {
        if (other != null) {
            ops.add(op);
            nests.add(other);
        }
        return this;
    }

    private static String show(Object v) {
        if (v instanceof String) {
            return "'" + v + "'";
        }
        return v != null && !(v instanceof Collection) && v.getClass().isArray() ? items(v).toString() : String.valueOf(v);
    }

    private boolean testSelf(DynamicObject obj) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        for (Object v : collect(obj, property.trim())) {
            if (match(op, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(String op, Object v) {
        boolean many = value instanceof Collection || (value != null && value.getClass().isArray());
        switch (op) {
            case "=": case "==": return value == null ? isNull(v) : many ? in(v) : eq(v, value);
            case "!=": case "<>": return value == null ? !isNull(v) : many ? !in(v) : !eq(v, value);
            case ">": return !isNull(v) && cmp(v, value) > 0;
            case "<": return !isNull(v) && cmp(v, value) < 0;
            case ">=": return !isNull(v) && cmp(v, value) >= 0;
            case "<=": return !isNull(v) && cmp(v, value) <= 0;
            case "in": return in(v);
            case "not in": return !in(v);
            case "like": return !isNull(v) && like(v);
            case "not like": return isNull(v) || !like(v);
            case "is null": return isNull(v);
            case "is not null": return !isNull(v);
            default: throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private static List<Object> collect(DynamicObject o, String path) {
        if (o == null) {
            return Collections.singletonList(null);
        }
        if (o.containsProperty(path)) {
            return expand(o.get(path));
        }
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        if (!o.containsProperty(head) && o.containsProperty("fbasedataid")) {
            return collect(o.getDynamicObject("fbasedataid"), path);
        }
        if (dot < 0) {
            return expand(o.get(path));
        }
        Object h = o.get(head);
        String rest = path.substring(dot + 1);
        if (h instanceof DynamicObjectCollection) {
            List<Object> out = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) h) {
                out.addAll(collect(row, rest));
            }
            return out.isEmpty() ? Collections.singletonList(null) : out;
        }
        return collect(h instanceof DynamicObject ? (DynamicObject) h : null, rest);
    }

    private static List<Object> expand(Object v) {
        if (!(v instanceof DynamicObjectCollection)) {
            return Collections.singletonList(v);
        }
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) v) {
            out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
        }
        return out.isEmpty() ? Collections.singletonList(null) : out;
    }

    private static List<Object> items(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (eq(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            v = v.toString();
        }
        return isNull(v) ? null : v;
    }

    private static boolean isNull(Object v) {
        return Values.blank(v) || (v instanceof LocaleString && Values.blank(((LocaleString) v).getLocaleValue()));
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.toBool(a) == Values.toBool(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).getTime() == Values.toDate(b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (b == null) {
            return 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).compareTo(Values.toDate(b));
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        return x != null && y != null ? x.compareTo(y) : a.toString().compareTo(b.toString());
    }

    private boolean like(Object v) {
        String pattern = String.valueOf(norm(value));
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(norm(v))).matches();
    }
}
