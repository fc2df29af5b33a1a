// Stand-in for the service-desk platform's RequestMailUtil: requests made from mails. Users are found in AaaUser,
// SDUser and their mail addresses (AaaUserContactInfo, AaaContactInfo); requests in WorkOrder. No mail box is read.
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RequestMailUtil {

    /** Beyond the request's fields, a "group" line names the support group (by name), whose site the request takes (getSiteFromGroup). */
    public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception {
        if (!field.equalsIgnoreCase("group")) {
            return false;
        }
        woBean.put("group", new JSONObject().put("name", value));
        return true;
    }

    /** The request fields a mail's "field: value" lines do not set directly (handleForOtherFields takes them): none here. */
    public void modifySkipFields(HashSet<String> skipFields) {
    }

    /** A mail without field lines: whether the request's account was settled from the mail; not here. */
    protected boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail) {
        return false;
    }

    /** Checks the fields of a request made from a mail before it is added; those to fill again go to toFill. Nothing here. */
    public void validateOtherFields(WorkOrder woBean, String operation, String woIDStr, ArrayList toFill, JSONObject templateFields) throws Exception {
    }

    /** Why the request got its account, when the utility chose it: none here. */
    public JSONObject getRequestAccountReason() {
        return null;
    }

    /** The steps common to every edition once the account and site are settled: a template the request may not use is dropped (checkTemplateAvailability). */
    public void removeExtraFieldsInBean(WorkOrder woBean, String operation, Long userID) throws Exception {
        JSONObject template = woBean.optJSONObject("template");
        Long templateId = template == null ? null : template.has("id") ? Long.valueOf(template.get("id").toString())
                : SDQueryUtil.longValue("SELECT TEMPLATEID FROM RequestTemplate_List WHERE TEMPLATENAME = ?", template.optString("name"));
        if (templateId != null && !checkTemplateAvailability(templateId, woBean)) {
            woBean.remove("template");
        }
    }

    /** The fields of a user added for an unknown sender, as the mail gives them. */
    protected void modifyUserInputJSON(JSONObject userInputJSON, WorkOrder requestMailPropertyBean) throws Exception {
    }

    protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception {
        return SDQueryUtil.value("SELECT 1 FROM RequestTemplate_List WHERE TEMPLATEID = ?", templateId) != null;
    }

    protected boolean compareRequesterSiteWithInputSite(Long userID, Long siteID) throws Exception {
        Long site = ServiceDeskUtil.getInstance().getUserSite(userID);
        return site != null && site.equals(siteID);
    }

    protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception {
        return SDQueryUtil.longValue("SELECT SITEID FROM QueueDefinition WHERE QUEUEID = ?", groupID);
    }

    /** The users (AaaUser with SDUser) of the map's "name" and/or "email". */
    protected SelectQuery getUserSQL(HashMap userMap) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), null, 1);
        Object name = userMap.get("name");
        Object email = userMap.get("email");
        if (name != null && !"".equals(name)) {
            crit = crit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0, false));
        }
        if (email != null && !"".equals(email)) {
            crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false));
        }
        sq.setCriteria(crit);
        return sq;
    }

    /** The first user the user query finds, or null. */
    public Long valiateAndGetUserId(HashMap userMap) {
        try {
            SelectQuery sq = getUserSQL(userMap);
            if (sq == null) {
                return null;
            }
            DataObject dobj = DataAccess.get(sq);
            return dobj.containsTable("AaaUser") ? (Long) dobj.getFirstValue("AaaUser", "USER_ID") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The request's row of WorkOrder. */
    public DataObject getWODOFromParentID(Long workOrderId) throws Exception {
        return DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0));
    }
}
