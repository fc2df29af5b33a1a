// Stand-in for the service-desk platform's SDResourceBundle: V3 API messages from the bundle ApplicationResources.properties.
package com.calvodex.sdpod.v3api.utils;

public class SDResourceBundle {
    /** The text of a message key; a key the bundle lacks is answered as it is. */
    public static String getI18nMsg(String key) {
        return getI18nMsg(key, null);
    }

    public static String getI18nMsg(String key, Object[] args) {
        return new com.adventnet.servicedesk.utils.SDResourceBundle().getString(key, args);
    }
}
