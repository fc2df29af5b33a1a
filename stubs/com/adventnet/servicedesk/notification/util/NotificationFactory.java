// Stand-in for the service-desk platform's NotificationFactory.
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.SelectQueryImpl;

import com.adventnet.persistence.DataObject;

import com.adventnet.ds.query.SelectQuery;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

public class NotificationFactory {
    public String sendMail(OutgoingMail mail) throws ServiceDeskException {
        return null;
    }

    private static NotificationFactory instance = new NotificationFactory();

    public static NotificationFactory getInstance() throws Exception {
        return instance;
    }

    // TODO-H MSPRequestDOHolder.java:98 arg; MSPWorkOrderAction.java:101 decl
    public SelectQueryImpl getSelectQuery(String name, Object id) {
        return null;
    }

    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String bccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial) throws ServiceDeskException {
        return sender;
    }

    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        return null;
    }

    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
        return type;
    }
}
