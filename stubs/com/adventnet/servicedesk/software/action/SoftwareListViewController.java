// Stand-in for the service-desk platform's SoftwareListViewController: the software list view's controller.
package com.adventnet.servicedesk.software.action;

import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

public class SoftwareListViewController extends SDTableRetrieverAction {
}
