// Stand-in for the service-desk platform's ListResponse: the rows of a V3 API list call.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.List;

import org.json.JSONObject;

public class ListResponse {
    public List<EntityBeanObject> beans;
    public JSONObject listInfo;

    public ListResponse(List<EntityBeanObject> beans, JSONObject listInfo) {
        this.beans = beans;
        this.listInfo = listInfo;
    }
}
