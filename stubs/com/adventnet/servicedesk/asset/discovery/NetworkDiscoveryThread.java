// Stand-in for the service-desk platform's NetworkDiscoveryThread: a thread that scans the given networks for assets.
// No network is scanned here: handleDiscovery finds nothing.
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkDiscoveryThread extends Thread {
    private static final Logger LOGGER = Logger.getLogger(NetworkDiscoveryThread.class.getName());
    protected String[] networkAddArr;
    protected String site;

    public NetworkDiscoveryThread(String[] networkAddArr, ScanCountUpdater scanCountUpdater, String auditToken, String site, Long networkId,
            Long userID, Credential credential) {
        this.networkAddArr = networkAddArr;
        this.site = site;
    }

    @Override
    public void run() {
        try {
            handleDiscovery(networkAddArr);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Network discovery failed", e);
        }
    }

    protected void handleDiscovery(String[] networkAddArr) throws Exception {
        LOGGER.info("Network discovery is not run here; networks: " + (networkAddArr != null ? String.join(", ", networkAddArr) : ""));
    }
}
