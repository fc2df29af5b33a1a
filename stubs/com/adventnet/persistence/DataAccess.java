// Stand-in for the service-desk platform's DataAccess: reads rows into DataObjects and writes them back, on H2.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {
    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Runs the query and puts each table's rows (no repeats, none of a left join's empty sides) in a DataObject. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        List<Object> params = new ArrayList<>();
        List<Column> cols = new ArrayList<>();
        String sql = api.buildSelect(query, params, cols);
        DataObject dobj = new WritableDataObject();
        for (Join j : query.getJoins()) {
            if (j.getBaseTableColumns().length > 0) {
                dobj.addRelation(new DataObject.Relation(tableOf(query, j.getBaseTableAlias()), j.getBaseTableColumns(),
                        tableOf(query, j.getReferencedTableAlias()), j.getReferencedTableColumns()));
            }
        }
        Map<String, Integer> firstColumn = new LinkedHashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            Column c = cols.get(i);
            if (c.getTableAlias() != null && c.getFunction() == null && !(c instanceof Operation) && !(c instanceof DerivedColumn)) {
                firstColumn.putIfAbsent(c.getTableAlias().toUpperCase(), i);
            }
        }
        Set<String> seen = new HashSet<>();
        try (Connection conn = api.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (String alias : firstColumn.keySet()) {
                        String tableName = query.getTableNameForTableAlias(alias);
                        Row row = new Row(tableName == null ? alias : tableName, true);
                        boolean any = false;
                        for (int i = 0; i < cols.size(); i++) {
                            Column c = cols.get(i);
                            if (alias.equalsIgnoreCase(c.getTableAlias()) && c.getFunction() == null && !(c instanceof Operation)
                                    && !(c instanceof DerivedColumn)) {
                                Object v = rs.getObject(i + 1);
                                row.put(c.getColumnName(), v);
                                any |= v != null;
                            }
                        }
                        row.markStored();
                        Map<String, Object> key = row.keyValues();
                        boolean byPrimaryKey = key.keySet().equals(new HashSet<>(RelationalAPI.getInstance().getPrimaryKey(row.getTableName())));
                        if (!any || (byPrimaryKey && key.containsValue(null))) {
                            continue;
                        }
                        if (seen.add(alias + key)) {
                            dobj.addRow(alias, row);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
        return dobj;
    }

    private static String tableOf(SelectQuery query, String alias) {
        String tableName = query.getTableNameForTableAlias(alias);
        return tableName == null ? alias : tableName;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    /** The rows of the tables, each joined to one before it by their relation, that meet the criteria. */
    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        try {
            return get(QueryConstructor.get(tableNames, null, criteria));
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Rows whose values equal the columns set in the given row. */
    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        Criteria c = null;
        for (String col : condition.getChangedColumns()) {
            Criteria one = new Criteria(Column.getColumn(tableName, col), condition.get(col), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return get(tableName, c);
    }

    /** Inserts every row of the object that is not stored yet. */
    public static DataObject add(DataObject dobj) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (Row r : dobj.allRows()) {
                if (!r.isStored()) {
                    insert(conn, r);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dobj;
    }

    public static Row add(Row row) throws DataAccessException {
        DataObject d = new WritableDataObject();
        d.addRow(row);
        add(d);
        return row;
    }

    /** Writes the object: new rows inserted, changed rows updated, deleted rows deleted. */
    public static DataObject update(DataObject dobj) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (Row r : dobj.deleted) {
                delete(conn, r);
            }
            dobj.deleted.clear();
            for (Row r : dobj.allRows()) {
                if (!r.isStored() && !r.updateOnly) {
                    insert(conn, r);
                } else if (!r.getChangedColumns().isEmpty()) {
                    update(conn, r);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dobj;
    }

    public static Row update(Row row) throws DataAccessException {
        DataObject d = new WritableDataObject();
        d.updateRow(row);
        update(d);
        return row;
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().buildUpdate(query, params);
        written(query.getTableName());
        return run(sql, params);
    }

    /** Deletes the rows of the criteria's table that meet it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        return delete(firstTable(criteria), criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        written(tableName);
        return run(RelationalAPI.getInstance().buildDelete(tableName, criteria, params), params);
    }

    public static void delete(Row row) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            delete(conn, row);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Gives a new row its generated id when it has none. */
    public static void generateValues(Row row) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        String gen = api.getGeneratedColumn(row.getTableName());
        if (gen != null && row.get(gen) == null) {
            row.put(gen, api.nextId(row.getTableName(), gen));
        }
    }

    private static String firstTable(Criteria c) {
        return c.getOperator() != null ? firstTable(c.getLeftCriteria()) : c.getColumn().getTableAlias();
    }

    private static int run(String sql, List<Object> params) throws DataAccessException {
        try {
            return RelationalAPI.getInstance().execute(sql, params);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void insert(Connection conn, Row r) throws SQLException, DataAccessException {
        generateValues(r);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (String c : r.getColumns()) {
            if (r.get(c) != null) {
                cols.add(c);
                vals.add(r.get(c));
            }
        }
        execute(conn, RelationalAPI.getInstance().buildInsert(r.getTableName(), cols), vals);
        written(r.getTableName());
        r.markStored();
    }

    private static void update(Connection conn, Row r) throws SQLException {
        UpdateQuery u = new UpdateQueryImpl(r.getTableName());
        for (String c : r.getChangedColumns()) {
            u.setUpdateColumn(c, r.get(c));
        }
        u.setCriteria(keyCriteria(r));
        List<Object> vals = new ArrayList<>();
        execute(conn, RelationalAPI.getInstance().buildUpdate(u, vals), vals);
        written(r.getTableName());
        r.markStored();
    }

    private static void delete(Connection conn, Row r) throws SQLException {
        List<Object> vals = new ArrayList<>();
        execute(conn, RelationalAPI.getInstance().buildDelete(r.getTableName(), keyCriteria(r), vals), vals);
        written(r.getTableName());
    }

    /** The criteria picking out the row by its key values (none: no row). */
    private static Criteria keyCriteria(Row r) {
        Criteria c = null;
        for (Map.Entry<String, Object> e : r.keyValues().entrySet()) {
            Criteria one = new Criteria(Column.getColumn(r.getTableName(), e.getKey()), e.getValue(), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c != null ? c : new Criteria(Column.getColumn(r.getTableName(), r.getColumns().get(0)), new Object[0], QueryConstants.IN);
    }

    /** Cached data read from a table is dropped when the table is written. */
    private static void written(String tableName) {
        com.adventnet.persistence.cache.CacheManager.getCacheRepository().removeCachedData(List.of(tableName));
    }

    private static void execute(Connection conn, String sql, List<Object> vals) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < vals.size(); i++) {
                ps.setObject(i + 1, vals.get(i));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e.getErrorCode(), e);
        }
    }
}
