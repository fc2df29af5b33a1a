// Stand-in for the service-desk platform's HdSelectQueryUtil: query utilities of the help desk.
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;

public class HdSelectQueryUtil {
    private static HdSelectQueryUtil instance = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return instance;
    }

    public static DerivedColumn getDerivedColumn(String table, String column, String criteriaColumn, Long value, int comparator) {
        SelectQueryImpl sub = new SelectQueryImpl(Table.getTable(table));
        sub.addSelectColumn(Column.getColumn(table, column));
        sub.setCriteria(new Criteria(Column.getColumn(table, criteriaColumn), value, comparator));
        return new DerivedColumn(column, sub);
    }

    public SelectQuery modifyDashBoardSQLForRequest(SelectQuery query) {
        return query;
    }

    public CVTableModelImpl getTableModel(SelectQuery query) throws Exception {
        return new CVTableModelImpl(query);
    }
}
