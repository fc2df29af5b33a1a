// Stand-in for the service-desk platform's DButilities (V3 API utilities).
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;

public class DButilities {
    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /** Runs the (count) query and answers the number in the given column (from 1) of its first row; 0 when none. */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection c = api.getConnection(); DataSet ds = api.executeQuery(query, c)) {
            return ds.next() ? ds.getLong(columnIndex) : 0L;
        }
    }
}
