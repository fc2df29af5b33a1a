// Stand-in for the service-desk platform's FFRHandler: field and form rules of request templates.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFRHandler extends DefaultEntityHandler {
    public FFRHandler(Entity entity) {
        super(entity);
    }

    /** The rules asked for, as the request names them (module, template, applies_to, search_criteria). */
    public JSONObject getRulesObjectFromWOTemplateUtil(String module, String req_temp, String applies_to, JSONArray search_criteria) throws Exception {
        JSONObject rules = new JSONObject();
        rules.put("module", module);
        rules.put("template", req_temp == null ? JSONObject.NULL : req_temp);
        rules.put("applies_to", applies_to == null ? JSONObject.NULL : applies_to);
        rules.put("search_criteria", search_criteria == null ? new JSONArray() : search_criteria);
        return rules;
    }
}
