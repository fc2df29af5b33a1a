package com.adventnet.servicedesk.util;

/**
 * The type under which the service desk knows the MSP desk utility; its one implementation is
 * com.adventnet.mspdesk.util.MSPDeskUtil (MSPFactory.getMSPDeskUtil()).
 */
public abstract class MSPDeskUtilStub {

    /** Account of the request. */
    public abstract Long getWOAccountId(Long workOrderId) throws Exception;

    /** The named notification's content for the account. */
    public abstract String getNotificationContent(String notificationName, com.adventnet.ds.query.Column contentColumn, Long accountId) throws Exception;
}
