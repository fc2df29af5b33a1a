/*
 * Returns ServiceDeskUtil.isSCPLicense unchanged as the multi-help-desk edition check.
 */
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The edition the multi-help-desk settings run under, from the product setting.
 */
public class MDHLicense {

    public static boolean isSCPLicense() {
        return ServiceDeskUtil.isSCPLicense();
    }
}
