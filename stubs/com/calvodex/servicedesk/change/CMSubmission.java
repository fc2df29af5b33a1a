// Stand-in for the service-desk platform's change submission: a change made from a change template takes the template's default role users (ChangeTplt_Roles_DefVal) as its role users (ChangeToChangeRole); of the requesters among them, only those of the change's account (MSPCMSubmission).
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;

public class CMSubmission {
    private static CMSubmission instance = new CMSubmission();

    public static CMSubmission getInstance() {
        return instance;
    }

    /** Adds to a new change's rows one role row per default role user of its template. */
    public void addTemplateRoles(DataObject changeDO) throws Exception {
        Object templateId = changeDO.getFirstValue("ChangeDetails", "TEMPLATEID");
        if (templateId == null) {
            return;
        }
        Long templateID = Long.valueOf(templateId.toString());
        String accountId = String.valueOf(changeDO.getFirstValue("ChangeAccountMapping", "ACCOUNTID"));
        Map<Long, Long> requesterAccounts = MSPCMSubmission.getInstance().getRequesterAccountMapForTemplate(templateID);
        DataObject defaults = DataAccess.get("ChangeTplt_Roles_DefVal", new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "TEMPLATEID"), templateID, QueryConstants.EQUAL));
        Iterator<Row> rows = defaults.getRows("ChangeTplt_Roles_DefVal");
        while (rows.hasNext()) {
            Row defVal = rows.next();
            Long userId = (Long) defVal.get("USERID");
            // A requester of another account than the change's is left out.
            if (requesterAccounts.containsKey(userId) && !String.valueOf(requesterAccounts.get(userId)).equals(accountId)) {
                continue;
            }
            Row role = new Row("ChangeToChangeRole");
            role.set("CHANGEID", changeDO.getFirstValue("ChangeDetails", "CHANGEID"));
            role.set("ROLEID", defVal.get("ROLEID"));
            role.set("USERID", userId);
            changeDO.addRow(role);
        }
    }
}
