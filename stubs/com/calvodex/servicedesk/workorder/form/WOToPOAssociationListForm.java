// Stand-in for the service-desk platform's WOToPOAssociationListForm.
package com.calvodex.servicedesk.workorder.form;

public class WOToPOAssociationListForm {
}
