/*
 * Network discovery thread that, when MSP bundling is enabled, puts the discovery's site into the
 * thread local before running the parent discovery, so the scan runs under that site.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;

public class MSPNetworkDiscoveryThread extends NetworkDiscoveryThread {

    public MSPNetworkDiscoveryThread(String[] networkAdd, ScanCountUpdater scu, String auditTokenArg, String site, Long networkId, Long userID, Credential cred) {
        super(networkAdd, scu, auditTokenArg, site, networkId, userID, cred);
    }
    /**
     * Sets the site in the thread local when bundling is enabled for MSP,
     * then runs the discovery.
     * @param networkAddArr String[] network address
     */
    @Override
    protected void handleDiscovery(String[] networkAddArr) throws Exception{
        // The inherited site is only parsed when bundling is enabled, and it must then be numeric
        // or Long.parseLong throws before any discovery runs.
        if(MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()){
            MSPDeskUtil.getInstance().setThreadLocal(Long.parseLong(site));
        }
        super.handleDiscovery(networkAddArr);
    }
}
