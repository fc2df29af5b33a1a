// Stand-in for the service-desk platform's DiscoveryObject: the settings of a network scan.
package com.adventnet.servicedesk.asset.discovery;

public class DiscoveryObject {
}
