// Stand-in for the service-desk platform's ImportADUserAction.
package com.adventnet.servicedesk.setup.action;

public class ImportADUserAction {
}
