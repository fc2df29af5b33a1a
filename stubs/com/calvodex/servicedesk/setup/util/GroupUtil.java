// Stand-in for the service-desk platform's GroupUtil: support groups; the base offers no allowed values.
package com.calvodex.servicedesk.setup.util;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.Map;

public class GroupUtil {
    public Map getSupportGroupAllowedValues(SDPAPIForm apiForm) throws Exception {
        return new HashMap();
    }
}
