// Stand-in for the service-desk platform's WorklogTransformer: drops the cost fields of a worklog the user may not see.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class WorklogTransformer extends EntityTransformer {
    private static final String[] COST_FIELDS = {"owner_cost", "other_cost", "total_cost"};

    public WorklogTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (!checkUserPermissionForCostFields(entityJSON, navInfo)) {
            for (String field : COST_FIELDS) {
                entityJSON.remove(field);
            }
        }
    }

    protected boolean checkUserPermissionForCostFields(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception {
        return true;
    }
}
