// Stand-in for the service-desk platform's DataAccessUtil of the V3 API utilities: the same as the servicedesk one.
package com.calvodex.sdpod.v3api.utils;

public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }
}
