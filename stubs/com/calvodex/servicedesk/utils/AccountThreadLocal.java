// Stand-in for the service-desk platform's AccountThreadLocal: the account the current thread works for.
package com.calvodex.servicedesk.utils;

public class AccountThreadLocal {
    private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

    public static void setAccountId(Long accountId) {
        if (accountId == null) {
            ACCOUNT.remove();
        } else {
            ACCOUNT.set(accountId);
        }
    }

    public static Long getAccountId() {
        return ACCOUNT.get();
    }
}
