// Stand-in for the service-desk platform's NetworkDiscoveryThread.
package com.adventnet.servicedesk.asset.discovery;

public class NetworkDiscoveryThread {
}
