/*
 * Keeps each thread's account map in a ThreadLocal. get returns the map, created empty on first
 * use; set replaces it; remove discards it so the next get starts again with an empty map.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The account a request works in, per thread: a map whose key "1" holds the account id as a
 * string (absent or "0" for all accounts). Other keys carry request details for the account
 * pickers (e.g. "15", the HttpServletRequest).
 */
public class MSPThreadLocal {

    private static final ThreadLocal<HashMap> ACCOUNT = ThreadLocal.withInitial(HashMap::new);

    public static HashMap get() {
        return ACCOUNT.get();
    }

    public static void set(HashMap accountMap) {
        // Null is replaced by an empty map, so get never returns null.
        ACCOUNT.set(accountMap == null ? new HashMap() : accountMap);
    }

    public static void remove() {
        ACCOUNT.remove();
    }

    /** The thread's account id; 0 (all accounts) when none is set. */
    public static Long getAccountId() {
        Object accountId = get().get("1");
        // An empty string or the text "null" counts as unset, like a missing key. Otherwise the
        // value is parsed, e.g. "42" → 42L; non-numeric text throws NumberFormatException.
        if (accountId == null || "".equals(accountId.toString()) || "null".equals(accountId.toString())) {
            return 0L;
        }
        return Long.valueOf(accountId.toString());
    }
}
