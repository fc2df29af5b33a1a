// Stand-in for the service-desk platform's EntityEvent: an entity write as listeners see it.
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class EntityEvent {
    public APIRequest request;
    public EntityBeanObject new_beanobj;
    public EntityBeanObject old_ro_beanobj;
    public Map<String, FieldDiff> differingValues;
    private final EventType type;

    public EntityEvent(EventType type, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean, Map<String, FieldDiff> differingValues) {
        this.type = type;
        this.request = request;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
        this.differingValues = differingValues;
    }

    public EventType getType() {
        return type;
    }

    public Entity getEntity() {
        return request.entity;
    }

    public NavigationInfo getNavigationInfo() {
        return request.navigationInfo;
    }
}
