// Stand-in for the service-desk platform's CachedEntityHandler: records the handler names as not editable (getNonEditableRecords)
// are neither edited nor deleted, one id or many.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class CachedEntityHandler extends DefaultEntityHandler {
    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /** The ids of the records that stay as they are; none by default. */
    protected JSONArray getNonEditableRecords() {
        return new JSONArray();
    }

    private void checkEditable(Long id) throws Exception {
        if (getNonEditableRecords().toList().contains(id)) {
            throw new SDPAPIException("Not allowed", 4002, "id");
        }
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        checkEditable(apiRequest.entityId);
        super.updateDOForEdit(apiRequest, dobj);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        checkEditable(apiRequest.entityId);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
}
