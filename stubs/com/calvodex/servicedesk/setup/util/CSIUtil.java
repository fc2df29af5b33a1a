// Stand-in for the service-desk platform's CSIUtil: the customer satisfaction index settings.
package com.calvodex.servicedesk.setup.util;

public class CSIUtil {
    protected String getCacheKey() throws Exception {
        return "CSI_SETTINGS";
    }
}
