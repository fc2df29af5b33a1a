// Stand-in for the service-desk platform's HdSelectQueryUtil.
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import com.adventnet.ds.query.DerivedColumn;

public class HdSelectQueryUtil {
    private static HdSelectQueryUtil instance = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return instance;
    }

    // TODO-H MSPBackupApproverHandler.java:32 decl
    public static DerivedColumn getDerivedColumn(String name, String name1, String name2, Long id, int num) {
        return null;
    }

    // TODO-H MSPHdDashBoardQueryUtil.java:774 arg
    public SelectQuery modifyDashBoardSQLForRequest(SelectQuery selectQuery) {
        return null;
    }

    // TODO-H MSPTopUpTransformer.java:61 cast
    public Object getTableModel(SelectQueryImpl selectQueryImpl) {
        return null;
    }
}
