// Stand-in for the service-desk platform's NavigationInfo: the parent entities in a V3 API path.
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

public class NavigationInfo {
    private final Entity parentEntity;
    private final Long parentId;
    private final NavigationInfo grandParentInfo;

    public NavigationInfo(Entity parentEntity, Long parentId, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }
}
