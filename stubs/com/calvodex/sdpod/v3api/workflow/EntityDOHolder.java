// Stand-in for the service-desk platform's EntityDOHolder: an entity's old and new JSON during a workflow run.
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;

import org.json.JSONObject;

public class EntityDOHolder {
    protected Entity entity;
    private final JSONObject newEntityObject;

    public EntityDOHolder(Entity entity, JSONObject oldobj, JSONObject newobj) {
        this.entity = entity;
        this.newEntityObject = newobj;
    }

    public Entity getEntity() {
        return entity;
    }

    public JSONObject getNewEntityObject() {
        return newEntityObject;
    }

    /** The value of a "field" or "field.subfield" variable in the new JSON. */
    public BaseType getValue(Variable variable) {
        Object value = newEntityObject;
        for (String part : variable.getName().split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return BaseType.getBaseType((Object) null);
            }
            value = ((JSONObject) value).opt(part);
        }
        return BaseType.getBaseType(value);
    }
}
