// Stand-in for the platform's database access (kd.bos): ids, and simple UPDATE statements applied to the in-memory store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.id.ID;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class DB {
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+)");
    private static final Pattern IN = Pattern.compile("(?is)(\\w+)\\s+in\\s*\\(([?,\\s]*)\\)");
    private static final Pattern EQ = Pattern.compile("(?is)(\\w+)\\s*=\\s*\\?");

    private DB() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams().toArray());
    }

    /**
     * Applies "update <alias> set fa = ?[, fb = ?] where fc = ? and fd in (?, ...)" to the store: the table alias
     * names the entity, an f-prefixed column the field; values come from the bound parameters. Returns the rows changed.
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("Only simple UPDATE statements are supported: " + sql);
        }
        String table = m.group(1).toLowerCase(Locale.ROOT);
        String entity = table.startsWith(DataEntityType.TABLE_PREFIX) ? table.substring(DataEntityType.TABLE_PREFIX.length()) : table;
        List<Object> values = new ArrayList<>(Arrays.asList(params == null ? new Object[0] : params));
        List<String[]> sets = new ArrayList<>();
        Matcher s = EQ.matcher(m.group(2));
        while (s.find()) {
            sets.add(new String[]{field(s.group(1))});
        }
        List<Object> setValues = new ArrayList<>(values.subList(0, sets.size()));
        List<Object> rest = values.subList(sets.size(), values.size());
        QFilter where = null;
        for (String cond : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher in = IN.matcher(cond.trim());
            QFilter f;
            if (in.matches()) {
                int n = in.group(2).replaceAll("[^?]", "").length();
                f = new QFilter(field(in.group(1)), "in", new ArrayList<>(rest.subList(0, n)));
                rest = rest.subList(n, rest.size());
            } else {
                Matcher eq = EQ.matcher(cond.trim());
                if (!eq.matches()) {
                    throw new UnsupportedOperationException("Unsupported condition: " + cond);
                }
                f = new QFilter(field(eq.group(1)), "=", rest.get(0));
                rest = rest.subList(1, rest.size());
            }
            where = where == null ? f : where.and(f);
        }
        int changed = 0;
        synchronized (MemoryStore.class) {
            for (DynamicObject row : MemoryStore.rows(entity)) {
                if (where != null && !where.test(row)) {
                    continue;
                }
                for (int i = 0; i < sets.size(); i++) {
                    String fieldName = sets.get(i)[0];
                    Object v = setValues.get(i);
                    boolean flag = row.get(fieldName) instanceof Boolean || fieldName.startsWith("is") && ("1".equals(v) || "0".equals(v));
                    row.set(fieldName, flag ? DynamicObject.toBoolean(v) : v);
                }
                changed++;
            }
        }
        return changed;
    }

    private static String field(String column) {
        String c = column.toLowerCase(Locale.ROOT);
        return c.startsWith("f") ? c.substring(1) : c;
    }
}
