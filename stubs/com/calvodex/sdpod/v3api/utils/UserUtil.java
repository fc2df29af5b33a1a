// Stand-in for the service-desk platform's UserUtil: user housekeeping.
package com.calvodex.sdpod.v3api.utils;

public class UserUtil {
    private static final UserUtil INSTANCE = new UserUtil();

    public static UserUtil getInstance() {
        return INSTANCE;
    }

    /** Run before a user is removed from the desk: the platform's sessions and caches of the user are not kept here. */
    public void beforeDeleteUserFromApp(Long userId) throws Exception {
    }
}
