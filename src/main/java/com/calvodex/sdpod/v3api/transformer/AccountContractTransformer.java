/*
 * Adds billing data to account contract JSON: the base entity transformation runs first, then the
 * billing utility fills allowance and service plan details into the same object in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class AccountContractTransformer extends EntityTransformer {
    public AccountContractTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // Runs after the superclass call, so the billing details are written onto JSON the base
        // transformation has already shaped.
        MSPBillingUtil.getInstance().fillAllowanceAndServicePlanDetails(entityJson);
    }
}
