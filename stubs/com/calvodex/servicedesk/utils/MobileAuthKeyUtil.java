// Stand-in for the service-desk platform's MobileAuthKeyUtil.
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;

public class MobileAuthKeyUtil {
    // TODO-H MSPAPIUtil.java:129 assign
    public static DataObject addOrUpdateMobileAppKey(Object value, String name) {
        return null;
    }
}
