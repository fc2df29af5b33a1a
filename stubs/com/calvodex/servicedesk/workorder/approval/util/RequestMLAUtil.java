// Stand-in for the service-desk platform's RequestMLAUtil.
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.persistence.DataObject;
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

    // TODO-H MSPRequestMLAUtil.java:106 decl
    public int getLastApprovalLevelValue(Long id) {
        return 0;
    }

    // TODO-H MSPRequestMLAUtil.java:101 decl
    public RequestDetailsBean getRequestDetailsBean(Long id) {
        return null;
    }
}
