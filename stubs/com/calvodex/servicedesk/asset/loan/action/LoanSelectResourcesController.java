// Stand-in for the service-desk platform's LoanSelectResourcesController.
package com.calvodex.servicedesk.asset.loan.action;

public class LoanSelectResourcesController {
}
