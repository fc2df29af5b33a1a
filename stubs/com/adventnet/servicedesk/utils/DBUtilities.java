// Stand-in for the service-desk platform's DBUtilities: small reads over the persistence stand-in.
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DBUtilities {
    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** The column's value in the first row of the table meeting the criteria, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        Row r = getTheFirstRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    /** The column's values in the rows of the table meeting the criteria. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
        Vector out = new Vector();
        for (Iterator<Row> it = getRows(tableName, criteria).getRows(tableName); it.hasNext(); ) {
            out.add(it.next().get(columnName));
        }
        return out;
    }

    /** For each key, in order, the value column of the row whose key column has that key. */
    public Vector getResultVector(String tableName, Criteria criteria, String keyColumn, String valueColumn, Vector keys) throws Exception {
        Vector out = new Vector();
        for (Object key : keys) {
            Criteria c = new Criteria(Column.getColumn(tableName, keyColumn), key, QueryConstants.EQUAL);
            out.add(getResultObject(tableName, criteria == null ? c : criteria.and(c), valueColumn));
        }
        return out;
    }

    public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
        Hashtable out = new Hashtable();
        for (Iterator<Row> it = getRows(tableName, criteria).getRows(tableName); it.hasNext(); ) {
            Row r = it.next();
            if (r.get(keyColumn) != null && r.get(valueColumn) != null) {
                out.put(r.get(keyColumn), r.get(valueColumn));
            }
        }
        return out;
    }

    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
        return getRows(tableName, criteria).getRow(tableName);
    }

    /** The rows of the tables, each joined to the one before it by the foreign key between them, that meet the criteria. */
    public DataObject getRowsFromTables(List<String> tableNames, Criteria criteria) throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        for (int i = 1; i < tableNames.size(); i++) {
            q.addJoin(com.adventnet.db.persistence.metadata.util.MetaDataUtil.getJoin(tableNames.get(i - 1), tableNames.get(i)));
        }
        q.setCriteria(criteria);
        return DataAccess.get(q);
    }

    /** The first column of the first row the SQL gives, as text, or null. */
    public String getOneValue(String sql) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection c = api.getConnection(); DataSet ds = api.executeQuery(sql, c)) {
            return ds.next() ? ds.getAsString(1) : null;
        }
    }

    public Long getSiteOfDepartment(Long deptId) throws Exception {
        return (Long) getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId,
                QueryConstants.EQUAL), "SITEID");
    }

    public Long getDepartmentOfRequester(Long userId) throws Exception {
        return (Long) getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId,
                QueryConstants.EQUAL), "DEPTID");
    }
}
