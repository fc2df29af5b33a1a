// Stand-in for the service-desk platform's DepartmentApiUtil: the departments list through the V3 API.
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class DepartmentApiUtil {
    private static final DepartmentApiUtil INSTANCE = new DepartmentApiUtil();

    public static DepartmentApiUtil getInstance() {
        return INSTANCE;
    }

    /** Lists departments with the given input_data (list_info) as the user. */
    public APIRequest invokeDepartmentAPICall(JSONObject inputData, Long userId) {
        return APIExecutor.execute(Entity.getByName("department"), null, null, null, EntityOperation.GET, inputData, userId, true);
    }
}
