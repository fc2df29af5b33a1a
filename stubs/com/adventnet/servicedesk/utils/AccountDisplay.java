// Stand-in for the service-desk platform's AccountDisplay.
package com.adventnet.servicedesk.utils;

public class AccountDisplay {
    // TODO-H MSPAPIV2Util.java:111 chain CHAIN CHAIN:toString
    public Long getAccountId() {
        return null;
    }
}
