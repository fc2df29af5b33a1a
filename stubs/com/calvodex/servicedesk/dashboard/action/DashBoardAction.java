// Stand-in for the service-desk platform's DashBoardAction.
package com.calvodex.servicedesk.dashboard.action;

public class DashBoardAction {
}
