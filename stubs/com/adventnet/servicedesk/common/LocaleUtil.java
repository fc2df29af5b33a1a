// Stand-in for the service-desk platform's LocaleUtil.
package com.adventnet.servicedesk.common;

public class LocaleUtil {
    private static LocaleUtil instance = new LocaleUtil();

    public static LocaleUtil getInstance() {
        return instance;
    }

    // TODO-H MSPImportCIAction.java:299 arg; MSPImportCIAction.java:304 assign; MSPImportCIAction.java:308 assign
    public String getValueString(String name) {
        return name;
    }
}
