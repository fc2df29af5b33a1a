// Stand-in for the service-desk platform's Select2Util.
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

public class Select2Util {
    private static Select2Util instance = new Select2Util();

    public static Select2Util getInstance() {
        return instance;
    }

    // TODO-H MSPAssetDefAction.java:75 decl; MSPAssignOwnerAction.java:112 decl
    public String constructJSONData(HashMap hashMap, boolean flag) {
        return null;
    }
}
