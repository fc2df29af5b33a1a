// Stand-in for the service-desk platform's TopicHandler: a solution topic (table TopicGroups) shown with the number of solutions filed under it (Solution.TOPICID) as solution_count.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class TopicHandler extends DefaultEntityHandler {
    public TopicHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if (bean.getId() != null) {
            bean.put("solution_count", SDQueryUtil.longValue("SELECT COUNT(*) FROM Solution WHERE TOPICID = ?", bean.getId()));
        }
        return bean;
    }
}
