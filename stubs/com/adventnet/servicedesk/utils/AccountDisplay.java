// Stand-in for the service-desk platform's AccountDisplay: the account a v1 API request is shown for.
package com.adventnet.servicedesk.utils;

public class AccountDisplay {
    private final Long accountId;

    public AccountDisplay(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountId() {
        return accountId;
    }
}
