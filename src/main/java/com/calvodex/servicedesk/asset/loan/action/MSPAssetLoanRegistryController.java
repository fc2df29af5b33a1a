package com.calvodex.servicedesk.asset.loan.action;

public class MSPAssetLoanRegistryController {
}
