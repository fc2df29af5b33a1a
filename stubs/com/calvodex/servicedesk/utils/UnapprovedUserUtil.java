// Stand-in for the service-desk platform's UnapprovedUserUtil: requests raised by mail from unknown (unapproved)
// users; such requests are not held apart here, so approving or rejecting a user changes no request.
package com.calvodex.servicedesk.utils;

public class UnapprovedUserUtil {
    private static UnapprovedUserUtil instance = new UnapprovedUserUtil();

    public static UnapprovedUserUtil getInstance() {
        return instance;
    }

    public void activateUnknownUsersWO(Long[] userIds, Long accountId, Long siteId, Long approverId) {
    }

    public void deleteWOOnUnknownUserRejection(Long[] userIds) {
    }
}
