// Stand-in for the service-desk platform's DefaultFilterImpl: the base custom filter of a module's list view.
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class DefaultFilterImpl {

    protected String module;

    public DefaultFilterImpl(Entity entity, String module) {
        this.module = module;
    }

    /** The plain default: no dynamic filters. */
    public JSONObject getDynamicFilters() {
        return new JSONObject();
    }

    /** The plain default: no one may create a public filter. */
    protected boolean canCreatePublicFilter(Long userID) {
        return false;
    }

    /** What a list view shows of the filter for a user. */
    public JSONObject getFilterInfo(Long userID) {
        return new JSONObject().put("module", module).put("dynamic_filters", getDynamicFilters())
                .put("can_create_public_filter", canCreatePublicFilter(userID));
    }
}
