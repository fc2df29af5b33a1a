// Stand-in for the service-desk platform's CMDBListViewForm.
package com.adventnet.servicedesk.cmdb.form;

public class CMDBListViewForm {
}
