// Stand-in for the service-desk platform's ItemHandler: items (categories/{id}/subcategories/{id}/items); those a field referring to them offers are those CSIUtil allows the user for the referring entity's account.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;

public class ItemHandler extends DefaultEntityHandler {
    public ItemHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return CSIUtil.getInstance().getUsersAssociatedItems(crit, apiRequest.userId, CSIUtil.accountOf(thisEntityData));
    }
}
