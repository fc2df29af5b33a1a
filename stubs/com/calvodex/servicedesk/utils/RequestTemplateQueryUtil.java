// Stand-in for the service-desk platform's RequestTemplateQueryUtil: request templates (table RequestTemplate_List).
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class RequestTemplateQueryUtil {
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        return sq;
    }

    public Criteria getUserCriteriaForTemplates(Long userId) {
        return new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), null, 1);
    }
}
