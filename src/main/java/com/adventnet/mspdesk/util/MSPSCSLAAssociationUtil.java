/*
 * Gives one shared account-scope helper for the service_template_sla_association entity, built on
 * MSPAccMappingUtil with that entity.
 */
package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Account scope of the service-catalog SLAs (service_template_sla_association), whose accounts decide which
 * requests may use them.
 */
public class MSPSCSLAAssociationUtil extends MSPAccMappingUtil {

    private static MSPSCSLAAssociationUtil instance = null;

    private MSPSCSLAAssociationUtil(Entity entity) {
        super(entity);
    }

    /**
     * The first call's entity fixes the shared instance; later calls return that same instance
     * whatever entity they pass.
     */
    public static synchronized MSPSCSLAAssociationUtil getInstance(Entity entity) {
        if (instance == null) {
            instance = new MSPSCSLAAssociationUtil(entity);
        }
        return instance;
    }

    public static MSPSCSLAAssociationUtil getInstance() {
        return getInstance(Entity.getByName("service_template_sla_association"));
    }
}
