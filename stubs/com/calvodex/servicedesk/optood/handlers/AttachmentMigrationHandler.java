// Stand-in for the service-desk platform's AttachmentMigrationHandler: the migration of attachments from an
// on-premise service desk; a record's data is the attachments its entity's table holds for it.
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentMigrationHandler extends DefaultEntityMigrationHandler {
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONArray attachments = new JSONArray();
        for (Object[] r : SDQueryUtil.rows("SELECT a.ATTACHMENTID, a.ATTACHMENTNAME, a.ATTACHMENTSIZE, a.ATTACHMENTPATH, a.ATTACHEDTIME, a.ATTACHEDBY, u.FIRST_NAME FROM "
                + entityTableName + " a LEFT JOIN AaaUser u ON u.USER_ID = a.ATTACHEDBY WHERE a." + entityColumnName + " = ? ORDER BY a.ATTACHMENTID", parentEntityDetails.getPrimaryKeyValue())) {
            attachments.put(new JSONObject().put("id", r[0]).put("name", r[1]).put("attachmentsize", r[2]).put("path", r[3])
                    .put("attached_on", new JSONObject().put("value", String.valueOf(r[4])))
                    .put("attached_by", new JSONObject().put("id", r[5]).put("name", r[6])));
        }
        return new JSONObject().put("attachment", new JSONObject().put("attachments", attachments));
    }
}
