// Stand-in for the service-desk platform's StringUtil: text utilities.
package com.adventnet.servicedesk.common;

public class StringUtil {
    private static StringUtil instance = new StringUtil();

    public static StringUtil getInstance() {
        return instance;
    }

    public String replaceSpecialCharactersInFileName(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
