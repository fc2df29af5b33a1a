/*
 * Keeps a map of named values for each thread, created empty on that thread's first get or set.
 * set overwrites a key, and remove() drops the whole map so the next call starts with a new one.
 */
package com.adventnet.mspdesk.servlet;

import java.util.HashMap;

/**
 * Named values handed from an MSP handler to the platform code it calls on the same thread.
 */
public class MSPCustomThreadLocal {

    private static final ThreadLocal<HashMap<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void set(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove() {
        VALUES.remove();
    }
}
