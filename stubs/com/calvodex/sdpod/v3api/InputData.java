// Stand-in for the service-desk platform's InputData: the input_data of a V3 API call.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputData {
    private final JSONObject inputJSON;
    private final Entity entity;
    private final Long entityId;
    private Long[] entityIDs;
    private Map<String, String[]> params;
    private EntityBeanObject currentBean;
    public ListInfo listInfoObj;

    /** Input holding only the entity's own object. */
    public InputData(JSONObject entityData, Entity entity, Long entityId) {
        this.inputJSON = new JSONObject();
        this.entity = entity;
        this.entityId = entityId;
        if (entityData != null && entity != null) {
            inputJSON.put(entity.getName(), entityData);
        }
    }

    /** The whole input_data of a request, with the request parameters. */
    public InputData(JSONObject inputJSON, Entity entity, Long entityId, Long[] entityIDs, Map<String, String[]> params) {
        this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
        this.entity = entity;
        this.entityId = entityId;
        this.entityIDs = entityIDs;
        this.params = params;
        this.listInfoObj = new ListInfo(this.inputJSON.optJSONObject("list_info"));
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    public Entity getEntity() {
        return entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getCurrentEntityID() {
        if (entityId != null) {
            return entityId;
        }
        return currentBean == null ? null : currentBean.getId();
    }

    public Long[] getEntityIDs() {
        return entityIDs;
    }

    public Map<String, String[]> getParams() {
        return params;
    }

    public String getContextParam() {
        if (params != null && params.get("context") != null) {
            return params.get("context")[0];
        }
        return inputJSON.optString("context", null);
    }

    public JSONObject getListInfoJSON() {
        return inputJSON.optJSONObject("list_info");
    }

    private EntityBeanObject beanInInput;

    /** The entity's object as given in the input, as a bean of the entity's class. */
    public EntityBeanObject getBeanObjectInInput() {
        if (beanInInput == null) {
            JSONObject obj = entity == null ? null : inputJSON.optJSONObject(entity.getName());
            beanInInput = obj == null ? null : toBean(obj);
        }
        return beanInInput;
    }

    private EntityBeanObject toBean(JSONObject obj) {
        try {
            EntityBeanObject bean = entity.getNewBeanObject();
            bean.merge(obj);
            return bean;
        } catch (Exception e) {
            throw new IllegalStateException("bean of " + entity.getName() + " can't be made", e);
        }
    }

    /** The entity's objects given (under its plural name, or its one object); null when the input gives none. */
    public EntityBeanObject[] getBeanObjectArrayInInput() {
        JSONArray arr = entity == null ? null : inputJSON.optJSONArray(entity.getPluralName());
        if (arr == null) {
            EntityBeanObject single = getBeanObjectInInput();
            return single == null ? null : new EntityBeanObject[]{single};
        }
        EntityBeanObject[] beans = new EntityBeanObject[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            beans[i] = toBean(arr.getJSONObject(i));
        }
        return beans;
    }

    /** The bean the operation works on: the stored entity with the input merged over it. */
    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }

    public void setCurrentBeanObject(EntityBeanObject bean) {
        this.currentBean = bean;
    }
}
