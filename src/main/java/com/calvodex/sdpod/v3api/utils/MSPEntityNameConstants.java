/*
 * Holds string names for MSP account entities, their contracts, statuses, groups and group
 * templates, and for a dc association, as compile-time constants.
 */
package com.calvodex.sdpod.v3api.utils;

public final class MSPEntityNameConstants 
{
    public static final String ACCOUNT = "account";
    public static final String ACCOUNT_CONTRACT = "accountcontract";
    public static final String ACCOUNT_STATUS = "account_status";
    public static final String ACCOUNT_GROUP = "account_group";
    public static final String ACCOUNT_GROUP_TEMPLATE = "account_group_template";
    public static final String DCASSOCIATION = "dcassociation";
}
