// Stand-in for the service-desk platform's DataSet: the rows of a query, read like a JDBC result set (columns from 1).
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet rs;

    public DataSet(Statement statement, ResultSet rs) {
        this.statement = statement;
        this.rs = rs;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public int getColumnCount() throws SQLException {
        return rs.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return rs.getMetaData().getColumnLabel(index);
    }

    public Object getValue(String columnAlias) throws SQLException {
        Object value = rs.getObject(columnAlias);
        // H2 answers a SUM of whole numbers as BigDecimal; the platform hands it back as a Long.
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
            return ((BigDecimal) value).longValueExact();
        }
        return value;
    }

    public String getAsString(int index) throws SQLException {
        return rs.getString(index);
    }

    public Long getAsLong(String columnAlias) throws SQLException {
        long v = rs.getLong(columnAlias);
        return rs.wasNull() ? null : v;
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        boolean v = rs.getBoolean(index);
        return rs.wasNull() ? null : v;
    }

    public int getInt(int index) throws SQLException {
        return rs.getInt(index);
    }

    public long getLong(int index) throws SQLException {
        return rs.getLong(index);
    }

    public double getDouble(int index) throws SQLException {
        return rs.getDouble(index);
    }

    public void close() throws SQLException {
        rs.close();
        statement.close();
    }
}
