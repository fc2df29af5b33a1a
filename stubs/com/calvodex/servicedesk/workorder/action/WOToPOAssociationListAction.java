// Stand-in for the service-desk platform's WOToPOAssociationListAction.
package com.calvodex.servicedesk.workorder.action;

public class WOToPOAssociationListAction {
}
