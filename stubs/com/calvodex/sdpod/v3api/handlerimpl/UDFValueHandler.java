// Stand-in for the service-desk platform's UDFValueHandler: the additional (user-defined) fields held by a field.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.Map;

public class UDFValueHandler {
    /** The registry defines no additional fields, so a holder holds none. */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        return new LinkedHashMap<>();
    }
}
