// Stand-in for the service-desk platform's StringUtil.
package com.adventnet.servicedesk.common;

public class StringUtil {
    private static StringUtil instance = new StringUtil();

    public static StringUtil getInstance() {
        return instance;
    }

    // TODO-H MSPRequestDOHolder.java:93 assign
    public String replaceSpecialCharactersInFileName(String name) {
        return name;
    }
}
