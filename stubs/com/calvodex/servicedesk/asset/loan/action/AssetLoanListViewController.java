// Stand-in for the service-desk platform's AssetLoanListViewController.
package com.calvodex.servicedesk.asset.loan.action;

public class AssetLoanListViewController {
}
