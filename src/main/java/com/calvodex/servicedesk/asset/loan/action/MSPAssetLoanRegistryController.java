package com.calvodex.servicedesk.asset.loan.action;

/** Names the logger of the asset loan list controllers. */
public class MSPAssetLoanRegistryController {
}
