// Stand-in for the service-desk platform's CMDBApiUtil: CI attributes in V3 API beans.
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class CMDBApiUtil {
    private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();

    public static CMDBApiUtil getInstance() {
        return INSTANCE;
    }

    /** Adds the CI type's additional attributes to the bean; the registry defines none, so none are added. */
    public void getCIAttributesData(EntityBeanObject eob, Long ciTypeID, Entity entity) throws Exception {
    }
}
