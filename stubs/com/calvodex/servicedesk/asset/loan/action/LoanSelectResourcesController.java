// Stand-in for the service-desk platform's LoanSelectResourcesController: the controller of the list of assets to pick for a loan.
package com.calvodex.servicedesk.asset.loan.action;

import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

public class LoanSelectResourcesController extends SDTableRetrieverAction {
}
