// Stand-in for the service-desk platform's ProjectAction.
package com.calvodex.servicedesk.project.action;

public class ProjectAction {
}
