// Stand-in for the service-desk platform's RequestMLAUtil: multi-level approvals of requests. A request's approval
// levels (ApprovalLevel) hold their approvers (ApprovalDetails); its template comes from WorkOrder.
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class RequestMLAUtil {
    protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception {
        return null;
    }

    protected String getServiceApproverMappingTable() {
        return null;
    }

    protected String getStageIdColumnName() {
        return null;
    }

    public String getNextApprovalLevelName(Long requestId) throws Exception {
        return null;
    }

    /**
     * Submits the request for its next approval level: to the approvers given, or, with none given, to those the
     * request's template configures for that stage (rows of getServiceApproverMappingTable in
     * getTemplateConfiguredApproversDO whose getStageIdColumnName is the level, with their EscalateToN approvers).
     */
    public void submitForNextLevel(Long requestId, ArrayList<Long> approvers, ArrayList<Long> orgRoles) throws Exception {
        WorkOrder woBean = (WorkOrder) Entity.getByName("request").getNewBeanObject();
        JSONObject request = SDPAPIUtil.getEntityBeanObject("request", requestId);
        if (request == null) {
            throw new ServiceDeskException("No request " + requestId);
        }
        for (String key : request.keySet()) {
            woBean.put(key, request.get(key));
        }
        if (approvers.isEmpty() && orgRoles.isEmpty()) {
            DataObject configured = getTemplateConfiguredApproversDO(woBean.getTemplateID(), requestId);
            String table = getServiceApproverMappingTable();
            if (configured != null && table != null && configured.containsTable(table)) {
                long level = getLastApprovalLevelValue(requestId) + 1;
                Iterator<Row> stages = configured.getRows(table, new Criteria(Column.getColumn(table, getStageIdColumnName()), level, QueryConstants.EQUAL));
                while (stages.hasNext()) {
                    Object escalateToId = stages.next().get("ESCALATETOID");
                    Iterator<Row> approverRows = configured.containsTable("EscalateToN") ? configured.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL)) : null;
                    while (approverRows != null && approverRows.hasNext()) {
                        Row approver = approverRows.next();
                        if (approver.get("USERID") != null) {
                            approvers.add((Long) approver.get("USERID"));
                        } else if (approver.get("ORGROLEID") != null) {
                            orgRoles.add((Long) approver.get("ORGROLEID"));
                        }
                    }
                }
            }
        }
        if (approvers.isEmpty() && orgRoles.isEmpty()) {
            throw new ServiceDeskException("No approvers for the next approval level");
        }
        addServiceApproval(woBean, approvers, orgRoles);
    }

    /** Adds the request's next approval level, named as getNextApprovalLevelName names it, with the approvers and organisation roles. */
    public void addServiceApproval(WorkOrder woBean, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception {
        Long requestId = woBean.getWorkOrderID();
        Row level = new Row("ApprovalLevel");
        level.set("WORKORDERID", requestId);
        level.set("LEVELVALUE", getLastApprovalLevelValue(requestId) + 1);
        level.set("LEVELNAME", getNextApprovalLevelName(requestId));
        DataAccess.add(level);
        for (Long approver : servApproversList) {
            addApproval(level.get("LEVELID"), "APPROVERID", approver);
        }
        for (Long orgRole : orgRolesList) {
            addApproval(level.get("LEVELID"), "ORGROLEID", orgRole);
        }
    }

    private static void addApproval(Object levelId, String column, Long approver) throws Exception {
        Row approval = new Row("ApprovalDetails");
        approval.set("LEVELID", levelId);
        approval.set(column, approver);
        DataAccess.add(approval);
    }

    /** The highest approval level the request has; 0 before its first. */
    public int getLastApprovalLevelValue(Long requestId) {
        Object last = SDQueryUtil.value("SELECT MAX(LEVELVALUE) FROM ApprovalLevel WHERE WORKORDERID = ?", requestId);
        return last == null ? 0 : ((Number) last).intValue();
    }

    public RequestDetailsBean getRequestDetailsBean(Long requestId) {
        return new RequestDetailsBean(SDQueryUtil.longValue("SELECT TEMPLATEID FROM WorkOrder WHERE WORKORDERID = ?", requestId));
    }
}
