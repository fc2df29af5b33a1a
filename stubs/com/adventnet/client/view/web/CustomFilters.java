// Stand-in for the service-desk platform's custom-filter lookup of a list view: makes the module's filter named in the list-view registry.
package com.adventnet.client.view.web;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl;

import org.json.JSONObject;

/**
 * Builds the filter reflectively, returning its info for the current user.
 */
class CustomFilters {

    static JSONObject describe(String filterClass, String module, String viewName) throws Exception {
        Entity entity = module == null ? null : Entity.getByName(module);
        DefaultFilterImpl filter = (DefaultFilterImpl) Class.forName(filterClass)
                .getConstructor(Entity.class, String.class).newInstance(entity, module);
        return filter.getFilterInfo(ServiceDeskUtil.getInstance().getUserId());
    }
}
