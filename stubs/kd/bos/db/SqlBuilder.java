// Stand-in for the platform's SQL builder (kd.bos): SQL text with "?" placeholders and their bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Adds " column in (?, ...)" with one bound parameter per value. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(' ').append(column).append(" in (").append(String.join(",", Collections.nCopies(Math.max(values.length, 1), "?"))).append(')');
        params.addAll(values.length == 0 ? Collections.singletonList(null) : Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
