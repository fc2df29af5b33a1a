// Stand-in for the service-desk platform's MailHandler: whether an outgoing mail server is set up and enabled (table
// OutgoingMailServer). No mail is sent from here.
package com.calvodex.ads.fw.mail;

import com.adventnet.servicedesk.utils.SDQueryUtil;

public class MailHandler {
    public static boolean isMailConfigured() {
        return SDQueryUtil.value("SELECT 1 FROM OutgoingMailServer WHERE ISENABLED = TRUE") != null;
    }
}
