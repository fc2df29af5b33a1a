// Stand-in for the service-desk platform's RoleDefAction.
package com.adventnet.servicedesk.setup.action;

public class RoleDefAction {
}
