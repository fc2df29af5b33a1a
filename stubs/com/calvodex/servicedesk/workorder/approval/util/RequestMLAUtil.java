// Stand-in for the service-desk platform's RequestMLAUtil: multi-level approvals of requests. Approval levels are
// not kept in these tables, so a request has passed none; its template comes from WorkOrder.
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.ArrayList;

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

    public void addServiceApproval(WorkOrder woBean, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception {
    }

    public int getLastApprovalLevelValue(Long requestId) {
        return 0;
    }

    public RequestDetailsBean getRequestDetailsBean(Long requestId) {
        return new RequestDetailsBean(SDQueryUtil.longValue("SELECT TEMPLATEID FROM WorkOrder WHERE WORKORDERID = ?", requestId));
    }
}
