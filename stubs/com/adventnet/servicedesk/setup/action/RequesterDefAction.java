// Stand-in for the service-desk platform's RequesterDefAction.
package com.adventnet.servicedesk.setup.action;

public class RequesterDefAction {
}
