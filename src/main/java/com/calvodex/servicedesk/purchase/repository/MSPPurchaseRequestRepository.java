/*
 * Looks up the SITEID of the PurchaseRequest row whose PURCHASEREQUESTID matches, through one
 * lazily made shared instance.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The site of a purchase request (PurchaseRequest). */
public class MSPPurchaseRequestRepository {

	private static MSPPurchaseRequestRepository instance = null;

	public synchronized static MSPPurchaseRequestRepository getInstance() {
		if (instance == null) {
			instance = new MSPPurchaseRequestRepository();
		}
		return instance;
	}

	public Long getPurchaseRequestSiteId(Long purchaseRequestId) throws Exception {
		// Only the SITEID column is read, and the result is cast straight to Long.
		return (Long) DBUtilities.getInstance().getResultObject("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), purchaseRequestId, QueryConstants.EQUAL), "SITEID");
	}
}
