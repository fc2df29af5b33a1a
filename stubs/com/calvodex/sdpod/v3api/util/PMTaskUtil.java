// Stand-in for the service-desk platform's PMTaskUtil: turns a scheduled request (table SWorkOrder) into a request.
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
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

    /**
     * Makes the scheduled request's request now: its row is read (getSReqSelectQuery) and checked
     * (validateAndHandleMaintenanceSchedule), the request bean is filled (getModifiedBeanForSReq) and
     * added through the V3 API. A failure's message is completed by getErrorLogMessage and the maintenance util's hook.
     */
    public APIRequest executeScheduledRequest(Long sReqID, Long userId) throws Exception {
        DataObject sReqDO = DataAccess.get(getSReqSelectQuery(sReqID));
        if (!sReqDO.containsTable("SWorkOrder")) {
            throw new SDPAPIException("Invalid id", 4007, "id");
        }
        Entity requestEntity = Entity.getByName("request");
        WorkOrder woBean = (WorkOrder) requestEntity.getNewBeanObject();
        try {
            validateAndHandleMaintenanceSchedule(sReqID, sReqDO);
        } catch (ServiceDeskException e) {
            APIRequest failed = new APIRequest();
            failed.er = new EntityOrRelationshipResponse("request");
            EntityMessages em = new EntityMessages();
            em.addFailure(new SDPAPIException(getErrorLogMessage(sReqID, e.getErrorCode(), e.getMessage()), 4001));
            ((RequestMaintenanceUtil) V3Overrides.newInstance(RequestMaintenanceUtil.class)).handleExecutionFailure(em, e);
            failed.er.addMessages(em);
            return failed;
        }
        JSONObject templateFields = new JSONObject();
        Object templateId = sReqDO.containsTable("SWorkOrder") ? sReqDO.getFirstValue("SWorkOrder", "TEMPLATEID") : null;
        if (templateId != null) {
            templateFields.put("template", new JSONObject().put("id", templateId.toString()));
        }
        templateFields.put("subject", sReqDO.getFirstValue("SWorkOrder", "TITLE"));
        getModifiedBeanForSReq(sReqDO, woBean, templateFields);
        return APIExecutor.execute(requestEntity, null, null, null, EntityOperation.ADD, new JSONObject().put("request", woBean), userId, true);
    }

    /** Checks the scheduled request before its request is made: nothing to check by default. */
    protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO) throws Exception {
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
