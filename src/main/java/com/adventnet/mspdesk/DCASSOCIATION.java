/*
 * Names the DCAssociation table and its five columns as constants; the private constructor stops
 * instantiation, so the class serves only as a static holder of these names.
 */
package com.adventnet.mspdesk;

public final class DCASSOCIATION
{
	private DCASSOCIATION()
	{
	}
	public static final String TABLE = "DCAssociation";

	public static final String CUSTOMERID = "CUSTOMERID";//NO I18N
	/**
	 * Indexes run 1 to 5 in declaration order.
	 */
	public static final int CUSTOMERID_IDX = 1;

	public static final String ACCOUNTID = "ACCOUNTID";//NO I18N
	public static final int ACCOUNTID_IDX = 2;

	public static final String CUSTOMER_NAME = "CUSTOMER_NAME";//NO I18N
	public static final int CUSTOMER_NAME_IDX = 3;

	public static final String DEFAULT_ROID = "DEFAULT_ROID";//NO I18N
	public static final int DEFAULT_ROID_IDX = 4;

	public static final String SERVICE_TYPE = "SERVICE_TYPE";//NO I18N
	public static final int SERVICE_TYPE_IDX = 5;
	}
