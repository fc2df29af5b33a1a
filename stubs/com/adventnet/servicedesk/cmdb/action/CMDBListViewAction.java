// Stand-in for the service-desk platform's CMDBListViewAction.
package com.adventnet.servicedesk.cmdb.action;

public class CMDBListViewAction {
}
