// Stand-in for the service-desk platform's AIWorkOrderUtil.
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.sdpod.v3api.bean.AIModule;

public class AIWorkOrderUtil {
    protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
        return null;
    }
}
