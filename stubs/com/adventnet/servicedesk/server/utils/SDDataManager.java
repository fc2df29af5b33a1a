// Stand-in for the service-desk platform's SDDataManager.
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
    private static SDDataManager instance = new SDDataManager();

    public static SDDataManager getInstance() {
        return instance;
    }

    // TODO-H AccountTFAAction.java:53 bool
    public boolean isDemoBuild() {
        return false;
    }

    // TODO-H MSPAPIAdminExecutor.java:654 arg; MSPAPIUtil.java:504 arg
    public String getConfDir() {
        return null;
    }

    // TODO-H MSPRequestDOHolder.java:75 chain CHAIN CHAIN:replace
    public String getRootDir() {
        return null;
    }
}
