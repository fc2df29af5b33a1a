// Stand-in for the service-desk platform's IncomingMail: a mail fetched from a mail box (addresses and the user it
// came from). No mail box is read here.
package com.calvodex.servicedesk.mail.core;

public class IncomingMail {
    public Long userId;
    private String fromAddress;
    private String toAddress;
    private String ccAddress;

    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getFromAddress() {
        return fromAddress;
    }
}
