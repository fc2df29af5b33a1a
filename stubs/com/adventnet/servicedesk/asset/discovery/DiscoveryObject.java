// Stand-in for the service-desk platform's DiscoveryObject.
package com.adventnet.servicedesk.asset.discovery;

public class DiscoveryObject {
}
