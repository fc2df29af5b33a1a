/*
 * Keeps one account-scoping object per template entity name, such as problem or release templates.
 * Each object is created on the first getInstance call for its name and then reused for every
 * later call.
 */
package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;

/**
 * Account scope of the templates that share one form (problem and release templates), one
 * instance per entity name.
 */
public class MSPCommonTemplateUtil extends MSPAccMappingUtil {

    /**
     * Keys are the exact strings passed to getInstance, and the lookup is case-sensitive. So
     * "problem_template" and "Problem_Template" would each get their own instance.
     */
    private static HashMap<String, MSPCommonTemplateUtil> instances = new HashMap<String, MSPCommonTemplateUtil>();

    private MSPCommonTemplateUtil(Entity entity) {
        super(entity);
    }

    /**
     * Synchronized on the class, so the check-then-put on the shared HashMap cannot run twice at
     * once. That stops duplicate instances being created for one name.
     */
    public static synchronized MSPCommonTemplateUtil getInstance(String entityName) {
        MSPCommonTemplateUtil util = instances.get(entityName);
        if (util == null) {
            util = new MSPCommonTemplateUtil(Entity.getByName(entityName));
            instances.put(entityName, util);
        }
        return util;
    }
}
