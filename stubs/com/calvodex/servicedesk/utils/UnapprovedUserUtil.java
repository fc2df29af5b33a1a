// Stand-in for the service-desk platform's UnapprovedUserUtil.
package com.calvodex.servicedesk.utils;

public class UnapprovedUserUtil {
    private static UnapprovedUserUtil instance = new UnapprovedUserUtil();

    public static UnapprovedUserUtil getInstance() {
        return instance;
    }

    // TODO-H MSPUserAPIUtil.java:596 stmt
    public void activateUnknownUsersWO(Long[] longs, Long id, Long id2, Long id3) {
    }

    // TODO-H MSPUserAPIUtil.java:865 stmt
    public void deleteWOOnUnknownUserRejection(Long[] longs) {
    }
}
