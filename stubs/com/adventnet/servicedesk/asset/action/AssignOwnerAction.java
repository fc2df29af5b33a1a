// Stand-in for the service-desk platform's AssignOwnerAction.
package com.adventnet.servicedesk.asset.action;

public class AssignOwnerAction {
}
