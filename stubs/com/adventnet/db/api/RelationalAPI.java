// Stand-in for the service-desk platform's RelationalAPI: the H2 database (created on first use from schema.sql
// then seed.sql, URL from the db.url setting) and the one place where queries, criteria and joins become SQL.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the H2 database once, on the first getInstance; a failed script throws and leaves url
 * unset, so the next call tries again. SelectQuery, UpdateQuery and Criteria trees become SQL in
 * which numbers are written in directly and other values become ? placeholders, collected in
 * params in the order they appear; executeQuery and execute then bind them by position. Only
 * getSelectSQL and getUpdateSQL write every value into the text, through inline. Case-insensitive
 * criteria lower both the column and the string values. A Range of start 11 gives OFFSET 10.
 * Column lists, keys and defaults are cached per upper-cased table name, and nextId gives ids
 * above both the table's MAX and any id it gave before.
 */
public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private volatile String url;
    private final Map<String, List<String>> columnsOf = new HashMap<>();
    private final Map<String, List<String>> primaryKeyOf = new HashMap<>();
    private final Map<String, Map<String, Object>> defaultsOf = new HashMap<>();
    private final Map<String, Long> lastId = new HashMap<>();

    public static RelationalAPI getInstance() {
        if (INSTANCE.url == null) {
            INSTANCE.createDatabase();
        }
        return INSTANCE;
    }

    /** Creates the database from schema.sql then seed.sql, once. */
    private synchronized void createDatabase() {
        if (url != null) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = RelationalAPI.class.getResourceAsStream("/mspdesk.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "mspdesk.properties", e);
        }
        String dbUrl = settings.getProperty("db.url", "jdbc:h2:mem:mspdesk;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        if (!dbUrl.toUpperCase().contains("NON_KEYWORDS")) {
            dbUrl += ";NON_KEYWORDS=KEY,VALUE"; // column names the code uses
        }
        try (Connection c = DriverManager.getConnection(dbUrl, "sa", "")) {
            runScript(c, "/schema.sql");
            runScript(c, "/seed.sql");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the database " + dbUrl, e);
        }
        url = dbUrl;
    }

    /** Runs a script a statement at a time, in order; a statement ends with a line ending in ';', a line starting with -- is a comment. */
    private static void runScript(Connection c, String resource) throws SQLException {
        InputStream in = RelationalAPI.class.getResourceAsStream(resource);
        if (in == null) {
            throw new SQLException("No " + resource);
        }
        List<String> stmts = new ArrayList<>();
        StringBuilder stmt = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().startsWith("--")) {
                    stmt.append(line).append('\n');
                    if (line.trim().endsWith(";")) {
                        stmts.add(stmt.toString());
                        stmt.setLength(0);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        try (Statement st = c.createStatement()) {
            for (String sql : stmts) {
                st.execute(sql);
            }
        }
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    // ---------------------------------------------------------------- running queries

    public DataSet executeQuery(SelectQuery query, Connection conn) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = buildSelect(query, params, null);
        return executeQuery(sql, params, conn);
    }

    public DataSet executeQuery(String sql, Connection conn) throws SQLException {
        return executeQuery(sql, new ArrayList<>(), conn);
    }

    public DataSet executeQuery(String sql, List<Object> params, Connection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return new DataSet(ps, ps.executeQuery());
    }

    public int execute(String sql, List<Object> params) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /** The query as it would run on this database; the plain stand-in changes nothing. */
    public Object getModifiedQuery(SelectQuery query) {
        return query;
    }

    // ---------------------------------------------------------------- SQL text with the values written in

    public String getSelectSQL(SelectQuery query) {
        List<Object> params = new ArrayList<>();
        return inline(buildSelect(query, params, null), params);
    }

    public String getUpdateSQL(UpdateQuery query) {
        List<Object> params = new ArrayList<>();
        return inline(buildUpdate(query, params), params);
    }

    private static String inline(String sql, List<Object> params) {
        StringBuilder out = new StringBuilder();
        int p = 0;
        boolean quoted = false;
        for (char ch : sql.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            }
            if (ch == '?' && !quoted && p < params.size()) {
                out.append(literal(params.get(p++)));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    // ---------------------------------------------------------------- the SQL builder

    /** SELECT with ? for values (added to params); outColumns, when given, receives the selected columns in order. */
    public String buildSelect(SelectQuery q, List<Object> params, List<Column> outColumns) {
        List<Column> cols = new ArrayList<>();
        List<Column> asked = q.getSelectColumns().isEmpty() ? new ArrayList<>() : q.getSelectColumns();
        if (asked.isEmpty()) {
            for (Table t : q.getTableList()) {
                asked.add(Column.getColumn(t.getTableAlias(), "*"));
            }
        }
        for (Column c : new ArrayList<>(asked)) {
            if ("*".equals(c.getColumnName()) && c.getTableAlias() == null && c.getFunction() == null) {
                asked = new ArrayList<>(asked);
                int at = asked.indexOf(c);
                asked.remove(at);
                for (Table t : q.getTableList()) {
                    asked.add(at++, Column.getColumn(t.getTableAlias(), "*"));
                }
            }
        }
        for (Column c : asked) {
            String table = c.getTableAlias() == null ? null : q.getTableNameForTableAlias(c.getTableAlias());
            DerivedTable derived = null;
            for (Table t : q.getTableList()) {
                if (t instanceof DerivedTable && t.getTableAlias().equalsIgnoreCase(String.valueOf(c.getTableAlias()))) {
                    derived = (DerivedTable) t;
                }
            }
            if ("*".equals(c.getColumnName()) && c.getFunction() == null && derived != null && !derived.getSubQuery().getSelectColumns().isEmpty()) {
                for (Column sub : derived.getSubQuery().getSelectColumns()) {
                    cols.add(Column.getColumn(c.getTableAlias(), sub.getColumnAlias()));
                }
            } else if ("*".equals(c.getColumnName()) && c.getFunction() == null && table != null && !getColumnNames(table).isEmpty()) {
                for (String name : getColumnNames(table)) {
                    cols.add(Column.getColumn(c.getTableAlias(), name));
                }
            } else {
                cols.add(c);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            Column c = cols.get(i);
            sql.append(i == 0 ? "" : ", ").append(column(c, params));
            boolean plain = c.getFunction() == null && !(c instanceof Operation) && !(c instanceof DerivedColumn)
                    && c.getColumnExpression() == null;
            if (!"*".equals(c.getColumnName()) && c.getColumnAlias() != null && (!plain || !c.getColumnAlias().equals(c.getColumnName()))) {
                sql.append(" AS \"").append(c.getColumnAlias().replace("\"", "").toUpperCase()).append('"');
            }
        }
        List<Table> tables = q.getTableList();
        sql.append(" FROM ").append(table(tables.get(0), params));
        for (Join j : q.getJoins()) {
            sql.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(table(j.getReferencedTable(), params)).append(" ON ");
            String[] base = j.getBaseTableColumns();
            String[] ref = j.getReferencedTableColumns();
            for (int i = 0; i < base.length; i++) {
                sql.append(i == 0 ? "" : " AND ").append(j.getBaseTableAlias()).append('.').append(base[i])
                        .append(" = ").append(j.getReferencedTableAlias()).append('.').append(ref[i]);
            }
            if (j.getCriteria() != null) {
                sql.append(base.length == 0 ? "" : " AND ").append(criteria(j.getCriteria(), params));
            }
        }
        if (q.getCriteria() != null) {
            sql.append(" WHERE ").append(criteria(q.getCriteria(), params));
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < g.getGroupByColumns().size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(column(g.getGroupByColumns().get(i), params));
            }
            if (g.getCriteriaForHavingClause() != null) {
                sql.append(" HAVING ").append(criteria(g.getCriteriaForHavingClause(), params));
            }
        }
        if (!q.getSortColumns().isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < q.getSortColumns().size(); i++) {
                SortColumn s = q.getSortColumns().get(i);
                sql.append(i == 0 ? "" : ", ").append(column(s.getColumn(), params)).append(s.isAscending() ? " ASC" : " DESC");
            }
        }
        Range r = q.getRange();
        if (r != null) {
            sql.append(" OFFSET ? ROWS");
            params.add(Math.max(0, r.getStartIndex() - 1));
            if (r.getNumberOfObjects() > 0) {
                sql.append(" FETCH NEXT ? ROWS ONLY");
                params.add(r.getNumberOfObjects());
            }
        }
        if (outColumns != null) {
            outColumns.addAll(cols);
        }
        return sql.toString();
    }

    public String buildUpdate(UpdateQuery q, List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(q.getTableName()).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : q.getUpdateColumns().entrySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(e.getKey()).append(" = ").append(value(e.getValue(), params));
        }
        if (q.getCriteria() != null) {
            sql.append(" WHERE ").append(criteria(q.getCriteria(), params));
        }
        return sql.toString();
    }

    public String buildInsert(String tableName, List<String> columns) {
        return "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size()).replaceAll(", $", "") + ")";
    }

    public String buildDelete(String tableName, Criteria c, List<Object> params) {
        return "DELETE FROM " + tableName + (c == null ? "" : " WHERE " + criteria(c, params));
    }

    private String table(Table t, List<Object> params) {
        if (t instanceof DerivedTable) {
            return "(" + buildSelect(((DerivedTable) t).getSubQuery(), params, null) + ") " + t.getTableAlias();
        }
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? t.getTableName() : t.getTableName() + " " + t.getTableAlias();
    }

    /** A column, function, operation or sub-query as SQL. */
    public String column(Column c, List<Object> params) {
        if (c.getColumnExpression() != null) {
            return c.getColumnExpression();
        }
        if (c instanceof DerivedColumn) {
            return "(" + buildSelect(((DerivedColumn) c).getSubQuery(), params, null) + ")";
        }
        if (c instanceof Operation) {
            Operation o = (Operation) c;
            return "(" + value(o.getLeftOperand(), params) + " " + o.getOperationType().getSign() + " " + value(o.getRightOperand(), params) + ")";
        }
        if (c.getFunction() != null) {
            StringBuilder s = new StringBuilder();
            Object[] args = c.getFunctionArgs() == null ? new Object[0] : c.getFunctionArgs();
            if ("DISTINCT".equalsIgnoreCase(c.getFunction())) {
                return "DISTINCT " + value(args[0], params);
            }
            s.append(c.getFunction()).append('(');
            for (int i = 0; i < args.length; i++) {
                s.append(i == 0 ? "" : ", ").append(value(args[i], params));
            }
            return s.append(')').toString();
        }
        if (c.getTableAlias() == null) {
            return c.getColumnName();
        }
        return c.getTableAlias() + "." + c.getColumnName();
    }

    private String value(Object v, List<Object> params) {
        if (v instanceof Column) {
            return column((Column) v, params);
        }
        if (v instanceof Number) {
            return v.toString();
        }
        params.add(v);
        return "?";
    }

    /** A criteria as SQL; its values go to params. */
    public String criteria(Criteria c, List<Object> params) {
        String s;
        if (c.getOperator() != null) {
            s = "(" + criteria(c.getLeftCriteria(), params) + " " + c.getOperator() + " " + criteria(c.getRightCriteria(), params) + ")";
        } else {
            s = condition(c, params);
        }
        return c.isNegate() ? "NOT (" + s + ")" : s;
    }

    private String condition(Criteria c, List<Object> params) {
        int cmp = c.getComparator();
        Object v = c.getValue();
        boolean lower = !c.isCaseSensitive();
        String col = column(c.getColumn(), params);
        if (lower) {
            col = "LOWER(" + col + ")";
        }
        if (v instanceof DerivedColumn) {
            String sub = column((Column) v, params);
            return col + (cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_EQUAL ? " NOT IN " : " IN ") + sub;
        }
        if (v instanceof Column) {
            return col + " " + operator(cmp) + " " + column((Column) v, params);
        }
        List<Object> values = values(v, cmp, lower);
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                boolean not = cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN;
                if (values == null) {
                    return col + (not ? " IS NOT NULL" : " IS NULL");
                }
                if (values.isEmpty()) {
                    return not ? "1 = 1" : "1 = 0";
                }
                if (values.size() == 1 && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
                    params.add(values.get(0));
                    return col + (not ? " <> ?" : " = ?");
                }
                StringBuilder s = new StringBuilder(col).append(not ? " NOT IN (" : " IN (");
                for (int i = 0; i < values.size(); i++) {
                    s.append(i == 0 ? "?" : ", ?");
                    params.add(values.get(i));
                }
                return s.append(')').toString();
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS: {
                boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
                if (values == null || values.isEmpty()) {
                    return col + (not ? " IS NOT NULL" : " IS NULL");
                }
                StringBuilder s = new StringBuilder("(");
                for (int i = 0; i < values.size(); i++) {
                    String p = String.valueOf(values.get(i)).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                    if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
                        p = p.replace('*', '%').replace('?', '_');
                    } else {
                        p = (cmp == QueryConstants.STARTS_WITH ? "" : "%") + p + (cmp == QueryConstants.ENDS_WITH ? "" : "%");
                    }
                    params.add(p);
                    s.append(i == 0 ? "" : not ? " AND " : " OR ").append(col).append(not ? " NOT LIKE ?" : " LIKE ?");
                }
                return s.append(')').toString();
            }
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                params.add(values.get(0));
                params.add(values.get(1));
                return col + (cmp == QueryConstants.NOT_BETWEEN ? " NOT BETWEEN ? AND ?" : " BETWEEN ? AND ?");
            default:
                params.add(values == null ? null : values.get(0));
                return col + " " + operator(cmp) + " ?";
        }
    }

    private static String operator(int cmp) {
        switch (cmp) {
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            default: return "=";
        }
    }

    /** The value(s) of a criteria as a list: null for a null value; arrays, collections and comma lists (for IN) opened. */
    private static List<Object> values(Object v, int cmp, boolean lower) {
        if (v == null) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v instanceof String && (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN || cmp == QueryConstants.BETWEEN
                || cmp == QueryConstants.NOT_BETWEEN)) {
            for (String s : ((String) v).split(",")) {
                out.add(s.trim().replaceAll("^'(.*)'$", "$1"));
            }
        } else {
            out.add(v);
        }
        if (lower) {
            out.replaceAll(o -> o instanceof String ? ((String) o).toLowerCase() : o);
        }
        return out;
    }

    // ---------------------------------------------------------------- table definitions and generated ids

    /** Column names of a table (upper case, in table order); empty when the table is not in the schema. */
    public synchronized List<String> getColumnNames(String tableName) {
        String key = tableName.toUpperCase();
        if (!columnsOf.containsKey(key)) {
            List<String> cols = new ArrayList<>();
            List<String> pk = new ArrayList<>();
            Map<String, Object> defaults = new HashMap<>();
            try (Connection c = getConnection()) {
                DatabaseMetaData md = c.getMetaData();
                Map<String, String> defaultSql = new HashMap<>();
                try (ResultSet rs = md.getColumns(null, "PUBLIC", key, null)) {
                    while (rs.next()) {
                        cols.add(rs.getString("COLUMN_NAME"));
                        if (rs.getString("COLUMN_DEF") != null && !"YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                            defaultSql.put(rs.getString("COLUMN_NAME"), rs.getString("COLUMN_DEF"));
                        }
                    }
                }
                for (Map.Entry<String, String> d : defaultSql.entrySet()) {
                    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + d.getValue())) {
                        rs.next();
                        defaults.put(d.getKey(), rs.getObject(1));
                    }
                }
                try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", key)) {
                    while (rs.next()) {
                        pk.add(rs.getString("COLUMN_NAME"));
                    }
                }
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "table " + tableName, e);
            }
            columnsOf.put(key, cols);
            primaryKeyOf.put(key, pk);
            defaultsOf.put(key, defaults);
        }
        return columnsOf.get(key);
    }

    /** The values the schema gives a table's columns (upper case) when a new row sets none; a column without a default is absent. */
    public synchronized Map<String, Object> getDefaults(String tableName) {
        getColumnNames(tableName);
        return defaultsOf.get(tableName.toUpperCase());
    }

    /** Primary key columns of a table (upper case). */
    public synchronized List<String> getPrimaryKey(String tableName) {
        getColumnNames(tableName);
        return primaryKeyOf.get(tableName.toUpperCase());
    }

    /** The column given a new id for a new row: the table's one-column primary key, when there is one. */
    public String getGeneratedColumn(String tableName) {
        List<String> pk = getPrimaryKey(tableName);
        return pk.size() == 1 ? pk.get(0) : null;
    }

    /** A new id for a table's generated column: above every id already stored or given out. */
    public synchronized Long nextId(String tableName, String columnName) {
        String key = tableName.toUpperCase();
        long next = lastId.getOrDefault(key, 0L) + 1;
        try (Connection c = getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(" + columnName + ") FROM " + tableName)) {
            if (rs.next()) {
                next = Math.max(next, rs.getLong(1) + 1);
            }
        } catch (SQLException e) {
            return null;
        }
        lastId.put(key, next);
        return next;
    }
}
