// Stand-in for the service-desk platform's ContractApiUtil: contract date utilities.
package com.calvodex.sdpod.v3api.utils;

import java.util.Calendar;

public class ContractApiUtil {
    private static final ContractApiUtil INSTANCE = new ContractApiUtil();

    public static ContractApiUtil getInstance() {
        return INSTANCE;
    }

    /** An expiry date moved to the last millisecond of its day. */
    public Long toDateManipulation(Long date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }
}
