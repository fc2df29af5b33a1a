// Stand-in for the service-desk platform's AIWorkOrderUtil: what an AI feature reads: the requests with the request
// template each was raised from (WorkOrder, RequestTemplate_List), or for a category prediction the categories it picks
// from (CategoryDefinition; a request holds no category here). No AI service is reached from here.
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.bean.AIModule;

public class AIWorkOrderUtil {
    protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
        if ("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
            return sq;
        }
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addJoin(new Join("WorkOrder", "RequestTemplate_List", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        return sq;
    }
}
