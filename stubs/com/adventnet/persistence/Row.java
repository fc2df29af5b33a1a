// Stand-in for the service-desk platform's Row: one row of one table, column names looked up in any case.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row implements Cloneable, java.io.Serializable {
    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private LinkedHashMap<String, String> names = new LinkedHashMap<>();
    /** Columns set by the caller since the row was read or made. */
    private Set<String> changed = new LinkedHashSet<>();
    /** Primary key values as stored in the database; null while the row is not stored. */
    Map<String, Object> storedKey;
    /** Set by DataObject.updateRow for a new row that names an existing key: it is written as an UPDATE. */
    boolean updateOnly;

    /** A new row with its columns' defaults; a table's one-column primary key gets a new id at once, so other rows can refer to it. */
    public Row(String tableName) {
        this.tableName = tableName;
        RelationalAPI api = RelationalAPI.getInstance();
        Map<String, Object> defaults = api.getDefaults(tableName);
        for (String c : api.getColumnNames(tableName)) {
            put(c, defaults.get(c));
        }
        String gen = api.getGeneratedColumn(tableName);
        if (gen != null) {
            put(gen, api.nextId(tableName, gen));
        }
    }

    Row(String tableName, boolean stored) {
        this.tableName = tableName;
    }

    void put(String column, Object value) {
        String key = column.toUpperCase();
        names.putIfAbsent(key, column);
        values.put(key, value);
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String column) {
        return values.get(column.toUpperCase());
    }

    /** The value of the n-th column (from 1). */
    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index - 1);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString().trim());
    }

    public void set(String column, Object value) {
        put(column, value);
        changed.add(column.toUpperCase());
    }

    public List<String> getColumns() {
        return new ArrayList<>(names.values());
    }

    /** Columns the caller has set. */
    public List<String> getChangedColumns() {
        List<String> out = new ArrayList<>();
        for (String k : changed) {
            out.add(names.get(k));
        }
        return out;
    }

    boolean isStored() {
        return storedKey != null;
    }

    /** Marks the row as just read from / written to the database: keeps its key (or, without one, all its values). */
    void markStored() {
        storedKey = new LinkedHashMap<>();
        List<String> pk = RelationalAPI.getInstance().getPrimaryKey(tableName);
        if (!pk.isEmpty() && values.keySet().containsAll(pk)) {
            for (String c : pk) {
                storedKey.put(c, values.get(c));
            }
        } else {
            storedKey.putAll(values);
        }
        changed.clear();
        updateOnly = false;
    }

    /**
     * The values that pick this row out in its table: as stored; for a new row its primary key when the caller set it,
     * else the columns the caller set.
     */
    Map<String, Object> keyValues() {
        if (storedKey != null) {
            return storedKey;
        }
        Map<String, Object> key = new LinkedHashMap<>();
        List<String> pk = RelationalAPI.getInstance().getPrimaryKey(tableName);
        for (String c : (!pk.isEmpty() && changed.containsAll(pk) ? pk : changed)) {
            key.put(c, values.get(c));
        }
        return key;
    }

    /** True when every column set in the given row has the same value here; a row of another table that shares no column matches none. */
    boolean matches(Row condition) {
        java.util.Collection<String> cols;
        if (condition.tableName.equalsIgnoreCase(tableName)) {
            cols = condition.changed.isEmpty() ? condition.keyValues().keySet() : condition.changed;
        } else {
            // a row of another table: rows related to it by its key columns (else by the columns both have)
            cols = new ArrayList<>(RelationalAPI.getInstance().getPrimaryKey(condition.tableName));
            cols.retainAll(values.keySet());
            if (cols.isEmpty()) {
                cols = new ArrayList<>(condition.values.keySet());
                cols.retainAll(values.keySet());
                cols.removeIf(c -> condition.values.get(c) == null);
            }
            if (cols.isEmpty()) {
                return false;
            }
        }
        for (String c : cols) {
            if (!DataObject.same(get(c), condition.values.get(c))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<>(values);
            r.names = new LinkedHashMap<>(names);
            r.changed = new LinkedHashSet<>(changed);
            r.storedKey = storedKey == null ? null : new LinkedHashMap<>(storedKey);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
