/*
 * Gets one shared instance when the class loads by asking ServiceDeskUtil for the "TFA_UTIL"
 * utility class. If that lookup throws or returns null, a plain instance is created instead. The
 * startup TFA hook is overridden so that it only writes a log line.
 */
package com.calvodex.adsf.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPMSPTFAUtil extends SDTFAUtil {

    private static Logger logger = Logger.getLogger(MSPTFAUtil.class.getName());
    private static SCPMSPTFAUtil scpmsptfaUtil;

    static {
        try {
            // A failing cast is caught by the same handler, so any failure here falls through to
            // the fallback below.
            scpmsptfaUtil = (SCPMSPTFAUtil) ServiceDeskUtil.getUtilClassInstance("TFA_UTIL", null);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in MSPTFAUtil.getInstance", ex);
        }
        if (scpmsptfaUtil == null) {
            scpmsptfaUtil = new SCPMSPTFAUtil();
        }
    }

    public static SCPMSPTFAUtil getInstance() {
        return scpmsptfaUtil;
    }

    public void handleTFADuringStartup() {
        logger.info("SCPMSPTFAUtil.handleTFADuringStartup invoked!");
    }
}
