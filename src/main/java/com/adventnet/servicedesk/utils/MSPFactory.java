/*
 * Static accessors that return whatever AccountUtil.getInstance and MSPDeskUtil.getInstance
 * return.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;

public class MSPFactory {

    public static AccountUtil getAccountUtil() {
        return AccountUtil.getInstance();
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSPDeskUtil.getInstance();
    }
}
