// Stand-in for the service-desk platform's WorklogUtil: worklog utilities.
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class WorklogUtil {
    private static WorklogUtil instance;

    public static synchronized WorklogUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (WorklogUtil) V3Overrides.newInstance(WorklogUtil.class);
        }
        return instance;
    }

    /** A time span as "hh:mm" (hours may exceed 24). */
    public String getTimeSpentDisplayString(Long millis, com.calvodex.sdpod.v3api.entity.Field field) {
        if (millis == null) {
            return null;
        }
        return String.format("%02d:%02d", millis / 3600000L, (millis % 3600000L) / 60000L);
    }

    /** The IIF file of the charges given (its name without extension); the plain default makes none: "empty". */
    public String generatingIIFFile(Long loggedInuserID, String[] billableIDs, com.adventnet.servicedesk.utils.SDResourceBundle bnd) throws Exception {
        return "empty";
    }

    /** A worklog without any time entered is not accepted by default. */
    public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean) {
        return false;
    }
}
