// Stand-in for the service-desk platform's MVC form population: request parameters go into the form through its setters.
package com.calvodex.servicedesk.mvc;

import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

class FormFiller {

    /** Parameter "accountName" goes to setAccountName(..), converted to the setter's type; a blank text field gives "". */
    static void fill(Object form, HttpServletRequest request) {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (name.isEmpty()) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method m : form.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    try {
                        Object value = convert(m.getParameterTypes()[0], request.getParameterValues(name));
                        if (value != null || !m.getParameterTypes()[0].isPrimitive()) {
                            m.invoke(form, value);
                            break;
                        }
                    } catch (Exception e) {
                        // a value that does not fit this setter: try the next one of that name
                    }
                }
            }
        }
    }

    private static Object convert(Class<?> type, String[] values) {
        String v = values.length == 0 ? null : values[0];
        if (type == String[].class) {
            return values;
        }
        if (type == String.class || type == Object.class) {
            return v;
        }
        if (v == null || v.isEmpty()) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return "true".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(v);
        }
        throw new IllegalArgumentException(type.getName());
    }
}
