// Stand-in for the service-desk platform's AssoDependencyRequestAction.
package com.calvodex.servicedesk.workorder.action;

public class AssoDependencyRequestAction {
}
