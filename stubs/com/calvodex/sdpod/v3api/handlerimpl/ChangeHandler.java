// Stand-in for the service-desk platform's ChangeHandler: a new change goes through the change submission (CMSubmission); otherwise DefaultEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.CMSubmission;

public class ChangeHandler extends DefaultEntityHandler {
    public ChangeHandler(Entity entity) {
        super(entity);
    }

    /** A new change's rows, with the default role users of the template it is made from. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        CMSubmission.getInstance().addTemplateRoles(dobj);
        return dobj;
    }
}
