// Stand-in for the service-desk platform's ConversationUtil: request conversations (table WorkOrder). No chat service
// runs here.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;

public class ConversationUtil {
    protected SelectQuery getWorkOrderPersonalitySQL(ArrayList escapeList, boolean includeUDF, long templateID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        return sq;
    }
}
