package com.calvodex.servicedesk.purchase.repository;

public class MSPPurchaseRequestRepository {
}
