// Stand-in for the service-desk platform's EntityTransformer: shapes an entity's JSON before it is answered.
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.Map;

public class EntityTransformer {
    protected Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }

    /** Called once per list, before its rows are transformed, with the list's result: column names first, then each listed id's row. */
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
    }

    /** Keeps only the fields the list asked for (fields_required), id always; otherwise the JSON as it is. */
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
        if (required != null && !required.isEmpty()) {
            entityJSON.keySet().removeIf(key -> !"id".equals(key) && !required.contains(key));
        }
    }
}
