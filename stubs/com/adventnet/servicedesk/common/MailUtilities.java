// Stand-in for the service-desk platform's MailUtilities.
package com.adventnet.servicedesk.common;

import com.adventnet.persistence.DataObject;

public class MailUtilities {
    private static MailUtilities instance = new MailUtilities();

    public static MailUtilities getInstance() {
        return instance;
    }

    // TODO-H MSPAPIUtil.java:255 chain CHAIN CHAIN:getDataObject
    public DataObject getOutgoingMailAliases() {
        return null;
    }

    // TODO-H MSPAPIUtil.java:264 chain CHAIN CHAIN:getDataObject
    public DataObject getOutgoingEWSMailServer() {
        return null;
    }

    // TODO-H MSPAPIUtil.java:243 decl
    public String getAccBasedSelectedOutgoingServer(Long id) {
        return null;
    }

    // TODO-H MSPAPIUtil.java:253 chain CHAIN CHAIN:getDataObject
    public DataObject getEnabledOutgoingJavaMailServer(Long id) {
        return null;
    }
}
