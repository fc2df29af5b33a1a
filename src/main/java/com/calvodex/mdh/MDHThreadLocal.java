/*
 * Keeps per-thread request context in static ThreadLocal slots: a help desk id, a user id, a flag
 * to skip user validation and a map of named extra values. Code running on a thread sets these,
 * and other classes read them, as MDHUsers does when it narrows its lookups to the thread's help
 * desk. The help desk, user and flag stay on the thread until they are set again; extra values can
 * be removed one key at a time.
 */
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

/**
 * Per-thread details of the help desk (portal) a request works in: its id, the user, the
 * user-validation switch and further named values.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();
    private static final ThreadLocal<Long> USER = new ThreadLocal<Long>();
    private static final ThreadLocal<Boolean> SKIP_USER_VALIDATION = new ThreadLocal<Boolean>();
    /**
     * Each thread gets its own empty map on first use, so the get, put and remove calls below
     * never see a null map.
     */
    private static final ThreadLocal<HashMap<String, Object>> ADDITIONAL = ThreadLocal.withInitial(HashMap::new);

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    /** Makes the help desk the thread's one. */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
    }

    /** The thread's user; the signed-in user when none was set. */
    public static Long getUserId() throws Exception {
        Long userId = USER.get();
        return (userId != null) ? userId : ServiceDeskUtil.getInstance().getUserId();
    }

    public static void setUserId(Long userId) {
        USER.set(userId);
    }

    public static Boolean skipUserValidation() {
        // An unset flag reads as false, so callers get false rather than null.
        return Boolean.TRUE.equals(SKIP_USER_VALIDATION.get());
    }

    public static void setUserSkipValidation(Boolean skip) {
        SKIP_USER_VALIDATION.set(skip);
    }

    /** Whether the thread works on the ESM (shared) user directory. */
    public static boolean isESMDirectory() {
        // String.valueOf turns both Boolean.TRUE and the string "true" into "true", while a
        // missing key becomes "null" and so gives false.
        return "true".equals(String.valueOf(getAdditionalInfo("isESMDirectory")));
    }

    public static Object getAdditionalInfo(String key) {
        return ADDITIONAL.get().get(key);
    }

    public static void setAdditionalInfo(String key, Object value) {
        ADDITIONAL.get().put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        ADDITIONAL.get().remove(key);
    }
}
