// Stand-in for the service-desk platform's RequestTemplateQueryUtil.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class RequestTemplateQueryUtil {
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) throws Exception {
        return null;
    }

    public Criteria getUserCriteriaForTemplates(Long userId) {
        return null;
    }
}
