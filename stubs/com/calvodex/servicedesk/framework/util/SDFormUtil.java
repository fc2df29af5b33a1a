// Stand-in for the service-desk platform's SDFormUtil: reads form properties by name and turns maps into request wrappers.
package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SDFormUtil {

    private static final SDFormUtil INSTANCE = new SDFormUtil();

    public static SDFormUtil getInstance() {
        return INSTANCE;
    }

    /** The value of form.get<name>(), e.g. "Projectid" calls getProjectid(). */
    public Object getFormMethodReturnValue(String name, Object form) throws Exception {
        return form.getClass().getMethod("get" + name).invoke(form);
    }

    /** A request wrapper whose parameters are the map's entries. */
    public SDRequestWrapper loadMapToRequestWrapper(Map inputMap, boolean isMultiValued) throws Exception {
        // Only the parameter calls answer from the map, and isUserInRole always gives false;
        // unlike a servlet container's request, every other request method gives null, and
        // isMultiValued is ignored, so each key yields one value.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    Object value = args != null && args.length == 1 && args[0] instanceof String ? inputMap.get(args[0]) : null;
                    switch (method.getName()) {
                        case "getParameter":
                            return value == null ? null : String.valueOf(value);
                        case "getParameterValues":
                            return value == null ? null : new String[]{String.valueOf(value)};
                        case "getParameterNames":
                            return java.util.Collections.enumeration(inputMap.keySet());
                        case "isUserInRole":
                            return false;
                        default:
                            return null;
                    }
                });
        return new SDRequestWrapper(request);
    }
}
