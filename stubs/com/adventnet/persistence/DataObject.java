// Stand-in for the service-desk platform's DataObject: rows grouped per table (or table alias), with the rows
// added, changed and deleted since they were read, so that DataAccess can write them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class DataObject implements Cloneable, java.io.Serializable {
    /** Rows per upper-case table name. */
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    List<Row> deleted = new ArrayList<>();
    /** The joins of the query the rows were read with: rows of two joined tables are related by the join's columns. */
    private List<Relation> relations = new ArrayList<>();

    record Relation(String table, String[] columns, String otherTable, String[] otherColumns) {
    }

    void addRelation(Relation relation) {
        relations.add(relation);
    }

    /** Whether the row is related to the condition row: by the columns of a join between their tables, else as Row.matches says. */
    private boolean related(Row r, Row condition) {
        if (!r.getTableName().equalsIgnoreCase(condition.getTableName())) {
            for (Relation j : relations) {
                boolean forward = j.table().equalsIgnoreCase(r.getTableName()) && j.otherTable().equalsIgnoreCase(condition.getTableName());
                if (forward || (j.otherTable().equalsIgnoreCase(r.getTableName()) && j.table().equalsIgnoreCase(condition.getTableName()))) {
                    String[] own = forward ? j.columns() : j.otherColumns();
                    String[] other = forward ? j.otherColumns() : j.columns();
                    for (int i = 0; i < own.length; i++) {
                        if (r.get(own[i]) == null || !same(r.get(own[i]), condition.get(other[i]))) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return r.matches(condition);
    }

    List<Row> rows(String tableName) {
        return tables.computeIfAbsent(tableName.toUpperCase(), k -> new ArrayList<>());
    }

    /** Every row, table after table. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }

    void addRow(String key, Row row) {
        rows(key).add(row);
    }

    public void addRow(Row row) throws DataAccessException {
        List<Row> list = rows(row.getTableName());
        if (!list.contains(row)) {
            list.add(row);
        }
    }

    /** Takes a changed row: the row itself when held, else the held row with the same key gets its values, else it is added. */
    public void updateRow(Row row) throws DataAccessException {
        List<Row> list = rows(row.getTableName());
        for (Row r : list) {
            if (r == row) {
                return;
            }
        }
        Map<String, Object> key = row.keyValues();
        for (Row r : list) {
            if (!key.isEmpty() && keyOf(r, key.keySet()).equals(key)) {
                for (String c : row.getChangedColumns()) {
                    r.set(c, row.get(c));
                }
                return;
            }
        }
        row.updateOnly = !row.isStored() && !api().getPrimaryKey(row.getTableName()).isEmpty()
                && row.getChangedColumns().stream().anyMatch(c -> api().getPrimaryKey(row.getTableName()).contains(c.toUpperCase()));
        list.add(row);
    }

    private static com.adventnet.db.api.RelationalAPI api() {
        return com.adventnet.db.api.RelationalAPI.getInstance();
    }

    private static Map<String, Object> keyOf(Row r, Collection<String> cols) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String c : cols) {
            m.put(c, r.get(c));
        }
        return m;
    }

    public void deleteRow(Row row) throws DataAccessException {
        List<Row> list = rows(row.getTableName());
        boolean held = list.remove(row);
        if (row.isStored() || !held) {
            deleted.add(row);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : new ArrayList<>(rows(tableName))) {
            if (criteria == null || matches(criteria, r)) {
                deleteRow(r);
            }
        }
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return find(tableName, criteria).iterator();
    }

    public Stream<Row> getRowsAsStream(String tableName) throws DataAccessException {
        return new ArrayList<>(rows(tableName)).stream();
    }

    public Stream<Row> getRowsAsStream(String tableName, Row condition) throws DataAccessException {
        return new ArrayList<>(rows(tableName)).stream().filter(r -> related(r, condition));
    }

    private List<Row> find(String tableName, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (criteria == null || matches(criteria, r)) {
                out.add(r);
            }
        }
        return out;
    }

    /** A new object holding the table's rows that meet the criteria. */
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        DataObject d = new WritableDataObject();
        for (Row r : find(tableName, criteria)) {
            d.addRow(tableName, r);
        }
        return d;
    }

    public Row getRow(String tableName) throws DataAccessException {
        List<Row> list = rows(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> list = find(tableName, criteria);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String tableName, Row condition) throws DataAccessException {
        for (Row r : rows(tableName)) {
            if (related(r, condition)) {
                return r;
            }
        }
        return null;
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
        return getRow(tableName, condition);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    /** The values of a column over the table's rows. */
    @SuppressWarnings("rawtypes")
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> out = new ArrayList<>();
        for (Row r : rows(tableName)) {
            out.add(r.get(columnName));
        }
        return out.iterator();
    }

    /** Sets a column in the table's first row. */
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        Row r = getRow(tableName);
        if (r != null) {
            r.set(columnName, value);
        }
    }

    public int size(String tableName) {
        return tables.containsKey(tableName.toUpperCase()) ? rows(tableName).size() : 0;
    }

    public boolean containsTable(String tableName) {
        List<Row> list = tableName == null ? null : tables.get(tableName.toUpperCase());
        return list != null && !list.isEmpty();
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public List<String> getTableNames() {
        List<String> out = new ArrayList<>();
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                out.add(list.get(0).getTableName());
            }
        }
        return out;
    }

    /** Adds the other object's rows that this one does not hold yet. */
    public void merge(DataObject other) throws DataAccessException {
        if (other == null) {
            return;
        }
        for (Map.Entry<String, List<Row>> e : other.tables.entrySet()) {
            List<Row> list = rows(e.getKey());
            for (Row r : e.getValue()) {
                boolean held = false;
                for (Row mine : list) {
                    held |= mine == r || (r.isStored() && mine.isStored() && !r.storedKey.isEmpty() && r.storedKey.equals(mine.storedKey));
                }
                if (!held) {
                    list.add(r);
                }
            }
        }
        deleted.addAll(other.deleted);
        relations.addAll(other.relations);
    }

    @Override
    public Object clone() {
        try {
            DataObject d = (DataObject) super.clone();
            d.tables = new LinkedHashMap<>();
            for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
                List<Row> list = new ArrayList<>();
                for (Row r : e.getValue()) {
                    list.add((Row) r.clone());
                }
                d.tables.put(e.getKey(), list);
            }
            d.deleted = new ArrayList<>(deleted);
            d.relations = new ArrayList<>(relations);
            return d;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tables.toString();
    }

    // ---------------------------------------------------------------- criteria over held rows

    static boolean matches(Criteria c, Row r) {
        boolean m;
        if (c.getOperator() != null) {
            m = "AND".equals(c.getOperator()) ? matches(c.getLeftCriteria(), r) && matches(c.getRightCriteria(), r)
                    : matches(c.getLeftCriteria(), r) || matches(c.getRightCriteria(), r);
        } else {
            m = test(c, r.get(c.getColumn().getColumnName()));
        }
        return c.isNegate() != m;
    }

    private static boolean test(Criteria c, Object actual) {
        Object v = c.getValue();
        List<Object> values = new ArrayList<>();
        if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                values.add(Array.get(v, i));
            }
        } else if (v instanceof Collection) {
            values.addAll((Collection<?>) v);
        } else {
            values.add(v);
        }
        boolean ci = !c.isCaseSensitive();
        String a = actual == null ? null : ci ? actual.toString().toLowerCase() : actual.toString();
        switch (c.getComparator()) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return values.stream().anyMatch(x -> ci ? a != null && x != null && a.equals(x.toString().toLowerCase()) : same(actual, x));
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return values.stream().noneMatch(x -> ci ? a != null && x != null && a.equals(x.toString().toLowerCase()) : same(actual, x));
            case QueryConstants.LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
                return a != null && values.stream().anyMatch(x -> like(a, c.getComparator(), ci ? String.valueOf(x).toLowerCase() : String.valueOf(x)));
            case QueryConstants.NOT_LIKE:
            case QueryConstants.NOT_CONTAINS:
                return a == null || values.stream().noneMatch(x -> like(a, c.getComparator() == QueryConstants.NOT_LIKE ? QueryConstants.LIKE
                        : QueryConstants.CONTAINS, ci ? String.valueOf(x).toLowerCase() : String.valueOf(x)));
            default:
                if (actual == null || values.get(0) == null) {
                    return false;
                }
                int cmp = compare(actual, values.get(0));
                switch (c.getComparator()) {
                    case QueryConstants.GREATER_EQUAL: return cmp >= 0;
                    case QueryConstants.GREATER_THAN: return cmp > 0;
                    case QueryConstants.LESS_EQUAL: return cmp <= 0;
                    case QueryConstants.LESS_THAN: return cmp < 0;
                    case QueryConstants.BETWEEN: return cmp >= 0 && compare(actual, values.get(1)) <= 0;
                    case QueryConstants.NOT_BETWEEN: return cmp < 0 || compare(actual, values.get(1)) > 0;
                    default: return false;
                }
        }
    }

    private static boolean like(String a, int cmp, String pattern) {
        switch (cmp) {
            case QueryConstants.STARTS_WITH: return a.startsWith(pattern);
            case QueryConstants.ENDS_WITH: return a.endsWith(pattern);
            case QueryConstants.CONTAINS: return a.contains(pattern);
            default:
                StringBuilder re = new StringBuilder();
                for (char ch : pattern.toCharArray()) {
                    re.append(ch == '*' ? ".*" : ch == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
                }
                return a.matches(re.toString());
        }
    }

    /** Equal values, numbers compared by value and anything else by its text. */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return compare(a, b) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
