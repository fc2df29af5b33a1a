// Stand-in for the service-desk platform's ImportCIAction.
package com.adventnet.servicedesk.cmdb.action;

public class ImportCIAction {
}
