/*
 * Declares no behaviour of its own; it carries the ActionOnWorkOrder values that billing code
 * receives when units consumed by a request are taken back.
 */
package com.adventnet.servicedesk.utils;

/**
 * Base of the MSP billing logic: the service desk calls billing through this type, and
 * com.adventnet.mspdesk.util.MSPBillingUtil, which extends it, does the work.
 */
public class MSPBillingUtilStub {

	/**
	 * What happened to a request whose consumed units are being taken back: it was reopened
	 * (units counted at closing are returned) or deleted (every unit it used is returned).
	 */
	public enum ActionOnWorkOrder {
		REOPEN, DELETE
	}
}
