// Stand-in for the service-desk platform's RequestMailUtil.
package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.DataObject;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import java.util.HashMap;
import org.json.JSONObject;

public class RequestMailUtil {
    public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception {
        return false;
    }

    public void removeExtraFieldsInBean(WorkOrder woBean, String operation, Long userID) throws Exception {
    }

    protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception {
        return false;
    }

    protected boolean compareRequesterSiteWithInputSite(Long userID, Long siteID) throws Exception {
        return false;
    }

    protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception {
        return groupID;
    }

    protected SelectQuery getUserSQL(HashMap userMap) throws Exception {
        return null;
    }

    // TODO-H MSPRequestMailUtil.java:463 decl
    public Long valiateAndGetUserId(HashMap hashMap) {
        return null;
    }

    // TODO-H MSPRequestMailUtil.java:706 return; MSPRequestMailUtil.java:712 return; MSPRequestMailUtil.java:721 return; MSPRequestMailUtil.java:736 return; MSPRequestMailUtil.java:748 arg
    public DataObject getWODOFromParentID(Long id) {
        return null;
    }
}
