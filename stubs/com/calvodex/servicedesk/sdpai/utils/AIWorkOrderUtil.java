// Stand-in for the service-desk platform's AIWorkOrderUtil: the requests an AI feature reads (table WorkOrder). No AI
// service is reached from here.
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.bean.AIModule;

public class AIWorkOrderUtil {
    protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        return sq;
    }
}
