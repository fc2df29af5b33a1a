/*
 * Re-saves an entity by reading it through the internal V3 get API and writing the same bean back
 * through the update API, with associated_accounts removed so the update input carries no direct
 * account list. A failed update shows only as a severe log line and is not thrown. Instances are
 * kept per entity name but hold no state, so any instance serves whatever entity name is passed to
 * invokeUpdateAPI.
 */
package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Re-saves a request template through the V3 API after one of its account groups changed, so
 * its accounts follow the groups.
 */
public class MSPTemplateAccountGroupUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPTemplateAccountGroupUtil.class.getName());

    private static HashMap<String, MSPTemplateAccountGroupUtil> instances = new HashMap<String, MSPTemplateAccountGroupUtil>();

    /**
     * Synchronized so two threads asking for a new name don't both create and store an instance;
     * entries are never removed, so the map only grows.
     */
    public static synchronized MSPTemplateAccountGroupUtil getInstance(String entityName) {
        MSPTemplateAccountGroupUtil util = instances.get(entityName);
        if (util == null) {
            util = new MSPTemplateAccountGroupUtil();
            instances.put(entityName, util);
        }
        return util;
    }

    /** Reads the entity through the get API and writes it back, without its direct account list. */
    public void invokeUpdateAPI(String entityName, Long entityId) throws Exception {
        Entity entity = Entity.getByName(entityName);
        EntityBeanObject entityBean = (EntityBeanObject) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(entity, entityId).buildAndInvoke().getOutputData();
        // The field is removed before the update call, so the bean sent back holds everything the
        // get returned except associated_accounts.
        entityBean.remove("associated_accounts");
        JSONObject response = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, entityId, entityBean).buildAndInvoke().getResultJSON();
        // Any status code other than 2000 is only logged; a result without response_status makes
        // org.json's getJSONObject throw, and that exception leaves the method.
        if (response.getJSONObject("response_status").getInt("status_code") != 2000) {
            LOGGER.log(Level.SEVERE, "Update of {0} {1} after account group change failed: {2}", new Object[]{entityName, entityId, response});
        }
    }
}
