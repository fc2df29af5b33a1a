// Stand-in for the service-desk platform's OutgoingMail.
package com.calvodex.servicedesk.mailutils;

public class OutgoingMail {
    // TODO-H field MSPNotificationFactory.java:129 arg
    public Long queueId;

    // TODO-H field MSPNotificationFactory.java:129 arg
    public String toAddress;

    // TODO-H field MSPNotificationFactory.java:129 arg
    public String ccAddress;

    // TODO-H field MSPNotificationFactory.java:129 arg
    public Long userId;
}
