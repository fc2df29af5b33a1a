// Stand-in for the service-desk platform's UpdateQueryImpl.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** The value may be a plain value or a Column (e.g. a function of other columns). */
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
