// Stand-in for the service-desk platform's EntityBeanObject: one entity's JSON as the V3 API carries it.
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {
    protected Entity entity;
    private boolean partialObject;
    private final Set<String> trackedKeys = new LinkedHashSet<>();

    public EntityBeanObject() {
        super();
    }

    public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
        return entity.getNewBeanObject();
    }

    /** A new bean of the entity holding the keys of the JSON. */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) throws Exception {
        EntityBeanObject bean = entity.getNewBeanObject();
        if (json != null) {
            for (String key : json.keySet()) {
                bean.put(key, json.get(key));
            }
        }
        return bean;
    }

    /** Puts the value under the field's name. */
    public EntityBeanObject put(com.calvodex.sdpod.v3api.entity.Field field, Object value) {
        put(field.getName(), value);
        return this;
    }

    public static EntityBeanObject from(JSONObject json) {
        if (json instanceof EntityBeanObject) {
            return (EntityBeanObject) json;
        }
        EntityBeanObject bean = new EntityBeanObject();
        for (String key : json.keySet()) {
            bean.put(key, json.get(key));
        }
        return bean;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public String getEntityOrRelationName() {
        return entity == null ? null : entity.getName();
    }

    public Long getId() {
        Object id = opt("id");
        if (id == null || JSONObject.NULL.equals(id) || "".equals(id.toString())) {
            return null;
        }
        return Long.valueOf(id.toString());
    }

    public void setId(Long id) {
        put("id", id == null ? JSONObject.NULL : id);
    }

    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = opt(key);
        if (!(value instanceof JSONObject)) {
            return null;
        }
        EntityBeanObject bean = from((JSONObject) value);
        if (bean != value) {
            put(key, bean);
        }
        return bean;
    }

    /** True when the key was given in the request input (not filled from the stored entity). */
    public boolean isUserGivenField(String key) {
        return trackedKeys.contains(key);
    }

    public Set<String> getTrackedJSONKeys() {
        return trackedKeys;
    }

    public void setPartialObject(boolean partialObject) {
        this.partialObject = partialObject;
    }

    /** Puts every key of the input over this bean and marks those keys as given by the user. */
    public void merge(JSONObject inputData) throws SDPAPIException {
        for (String key : inputData.keySet()) {
            put(key, inputData.get(key));
            trackedKeys.add(key);
        }
    }

    public Long getDateTimeValue(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("value");
        }
        if (value == null || JSONObject.NULL.equals(value) || "".equals(value.toString())) {
            return null;
        }
        return Long.valueOf(value.toString());
    }

    public void setDateTimeValue(String key, Long value) {
        if (value == null) {
            put(key, JSONObject.NULL);
            return;
        }
        JSONObject dateJSON = new JSONObject();
        dateJSON.put("value", String.valueOf(value));
        dateJSON.put("display_value", new java.util.Date(value).toString());
        put(key, dateJSON);
    }

    @Override
    public EntityBeanObject clone() {
        EntityBeanObject copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            copy = new EntityBeanObject();
        }
        copy.entity = entity;
        copy.partialObject = partialObject;
        copy.trackedKeys.addAll(trackedKeys);
        for (String key : keySet()) {
            copy.put(key, get(key));
        }
        return copy;
    }
}
