// Stand-in for the service-desk platform's WSAction.
package com.adventnet.servicedesk.asset.action;

public class WSAction {
}
