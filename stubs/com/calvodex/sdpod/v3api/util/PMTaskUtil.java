// Stand-in for the service-desk platform's PMTaskUtil: turns a scheduled request (table SWorkOrder) into a request.
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.V3Overrides;

import org.json.JSONObject;

public class PMTaskUtil {
    private static PMTaskUtil instance;

    public static synchronized PMTaskUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (PMTaskUtil) V3Overrides.newInstance(PMTaskUtil.class);
        }
        return instance;
    }

    /** The scheduled request's row of SWorkOrder. */
    public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL));
        return sq;
    }

    /** Puts the template's field values into the request bean. */
    protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {
        if (templateFields != null) {
            for (String key : templateFields.keySet()) {
                if (!woBean.has(key)) {
                    woBean.put(key, templateFields.get(key));
                }
            }
        }
    }

    /** No message of its own for an error code. */
    public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {
        return identifiedErrorMsg;
    }
}
