// Stand-in for the service-desk platform's PurchaseApprovalValidator.
package com.calvodex.servicedesk.purchase.validator;

public class PurchaseApprovalValidator {
}
