/*
 * Builds one shared account-scoping object for the change_template entity the first time
 * getInstance is called, and hands that same object to every later caller.
 */
package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Account scope of the change_template entity.
 */
public class MSPChangeTemplateUtil extends MSPAccMappingUtil {

    private static MSPChangeTemplateUtil instance = null;

    private MSPChangeTemplateUtil() {
        super(Entity.getByName("change_template"));
    }

    /**
     * The method is synchronized, so two threads making the first call together still create only
     * one instance.
     */
    public static synchronized MSPChangeTemplateUtil getInstance() {
        if (instance == null) {
            instance = new MSPChangeTemplateUtil();
        }
        return instance;
    }
}
