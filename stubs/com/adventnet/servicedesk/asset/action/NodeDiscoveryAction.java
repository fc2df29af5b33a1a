// Stand-in for the service-desk platform's NodeDiscoveryAction.
package com.adventnet.servicedesk.asset.action;

public class NodeDiscoveryAction {
}
