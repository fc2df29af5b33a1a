// Stand-in for the service-desk platform's class loading of MSP overrides: v3api-overrides.properties names, for a platform class, the MSP class the platform creates in its place.
package com.calvodex.sdpod.v3api.utils;

import java.io.InputStream;
import java.util.Properties;

public class V3Overrides {
    private static Properties overrides;

    private static synchronized Properties overrides() {
        if (overrides == null) {
            Properties p = new Properties();
            try (InputStream in = V3Overrides.class.getClassLoader().getResourceAsStream("v3api-overrides.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (Exception e) {
                throw new IllegalStateException("v3api-overrides.properties can't be read", e);
            }
            overrides = p;
        }
        return overrides;
    }

    /** As newInstance(base), through the constructor taking these parameter types. */
    public static Object newInstance(Class<?> base, Class<?>[] types, Object... args) throws Exception {
        String name = overrides().getProperty(base.getName(), base.getName());
        try {
            return Class.forName(name).getConstructor(types).newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** An instance of the MSP class registered for this platform class, or of the class itself. */
    public static Object newInstance(Class<?> base) throws Exception {
        String name = overrides().getProperty(base.getName(), base.getName());
        java.lang.reflect.Constructor<?> c = Class.forName(name).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
