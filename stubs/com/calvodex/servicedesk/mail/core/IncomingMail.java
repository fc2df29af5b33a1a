// Stand-in for the service-desk platform's IncomingMail.
package com.calvodex.servicedesk.mail.core;

public class IncomingMail {
    // TODO-H MSPRequestMailUtil.java:282 decl
    public String getToAddress() {
        return null;
    }

    // TODO-H MSPRequestMailUtil.java:287 assign
    public String getCcAddress() {
        return null;
    }

    // TODO-H MSPRequestMailUtil.java:694 decl
    public String getFromAddress() {
        return null;
    }

    // TODO-H field MSPRequestMailUtil.java:303 arg
    public Long userId;
}
