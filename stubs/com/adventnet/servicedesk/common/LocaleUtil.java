// Stand-in for the service-desk platform's LocaleUtil: values as the user's locale writes them; the server's locale
// is used, so a value reads as it is written.
package com.adventnet.servicedesk.common;

public class LocaleUtil {
    private static LocaleUtil instance = new LocaleUtil();

    public static LocaleUtil getInstance() {
        return instance;
    }

    public String getValueString(String value) {
        return value != null ? value.trim() : null;
    }
}
