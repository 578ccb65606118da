// Stand-in for the platform's database access (kd.bos): ids, and the one UPDATE statement the module runs, applied to the in-memory store.
package kd.bos.db;

import java.util.ArrayList;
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
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(\\w+)\\s*=\\s*\\?\\s+where\\s+(\\w+)\\s+in\\s*\\([?,\\s]*\\)\\s*");

    private DB() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /**
     * Applies "update <alias> set fa = ? where fb in (?, ...)" to the store: the table alias names the entity, an
     * f-prefixed column the field; the first bound parameter is the new value, the others the "in" values. Returns
     * the rows changed.
     */
    public static int execute(DBRoute route, SqlBuilder sql) {
        Matcher m = UPDATE.matcher(sql.getSql());
        if (!m.matches()) {
            throw new UnsupportedOperationException("Only \"update <alias> set <column> = ? where <column> in (...)\" is supported: " + sql.getSql());
        }
        String table = m.group(1).toLowerCase(Locale.ROOT);
        String entity = table.startsWith(DataEntityType.TABLE_PREFIX) ? table.substring(DataEntityType.TABLE_PREFIX.length()) : table;
        String fieldName = field(m.group(2));
        List<Object> params = sql.getParams();
        Object value = params.get(0);
        QFilter where = new QFilter(field(m.group(3)), "in", new ArrayList<>(params.subList(1, params.size())));
        int changed = 0;
        synchronized (MemoryStore.class) {
            for (DynamicObject row : MemoryStore.rows(entity)) {
                if (!where.test(row)) {
                    continue;
                }
                boolean booleanColumn = row.get(fieldName) instanceof Boolean || fieldName.startsWith("is") && ("1".equals(value) || "0".equals(value));
                row.set(fieldName, booleanColumn ? DynamicObject.toBoolean(value) : value);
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
