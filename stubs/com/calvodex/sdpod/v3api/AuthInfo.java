// Stand-in for the service-desk platform's AuthInfo: what the V3 API asks a handler to authorise.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class AuthInfo {
    public Entity originalEntity;
    public EntityOperation originalEntityOperation;
    public String operationName;
    public NavigationInfo parentInfo;
    public Field referringField;
    public EntityBeanObject oldBean;
    public boolean isGetList;
    public boolean fromLinks;

    public AuthInfo(Entity entity, EntityOperation operation) {
        this.originalEntity = entity;
        this.originalEntityOperation = operation;
    }

    public boolean isFromLinks() {
        return fromLinks;
    }
}
