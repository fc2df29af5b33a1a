// Stand-in for the service-desk platform's MailUtilities: the outgoing mail settings (tables OutgoingMailAliases,
// OutgoingEWSServer). No mail server is used from here.
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MailUtilities {
    private static MailUtilities instance = new MailUtilities();

    public static MailUtilities getInstance() {
        return instance;
    }

    public DataObject getOutgoingMailAliases() throws Exception {
        return DataAccess.get("OutgoingMailAliases", (Criteria) null);
    }

    public DataObject getOutgoingEWSMailServer() throws Exception {
        return DataAccess.get("OutgoingEWSServer", (Criteria) null);
    }

}
