// Stand-in for the service-desk platform's OrgDefAction.
package com.adventnet.servicedesk.setup.action;

public class OrgDefAction {
}
