// Stand-in for the service-desk platform's RequestUDFAgent: the additional fields of requests; a field may refer to
// the entities the entity registry marks referable, and needs a name.
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUDFAgent {
    public JSONArray getEntitiesToRefer(EntityBeanObject fieldObject, String context) {
        JSONArray entities = new JSONArray();
        for (Entity entity : Entity.getReferableEntities()) {
            entities.put(new JSONObject().put("name", entity.getName()).put("api_plural_name", entity.getPluralName()));
        }
        return entities;
    }

    /** A new field needs a name, and what it refers to must be a referable entity. */
    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (EntityOperation.ADD != apiRequest.operation) {
            return;
        }
        if (eob.optString("name").trim().isEmpty()) {
            throw new SDPAPIException(4012, "name");
        }
        JSONObject reference = eob.optJSONObject("reference_entity");
        Entity referred = reference == null ? null : Entity.getByName(reference.optString("name"));
        if (reference != null && (referred == null || !Entity.getReferableEntities().contains(referred))) {
            throw new SDPAPIException(4001, "reference_entity");
        }
    }

    public RequestUDFAgent(String arg0) {
    }

    public RequestUDFAgent() {
    }
}
