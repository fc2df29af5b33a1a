// Stand-in for the service-desk platform's OutgoingMail: a mail to send (addresses, the group and user it is for).
package com.calvodex.servicedesk.mailutils;

public class OutgoingMail {
    public Long queueId;
    public String toAddress;
    public String ccAddress;
    public Long userId;
}
