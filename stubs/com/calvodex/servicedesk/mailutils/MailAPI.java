// Stand-in for the service-desk platform's MailAPI: the user of a mail address (tables AaaUserContactInfo, AaaContactInfo).
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MailAPI {
    private static MailAPI instance = new MailAPI();

    public static MailAPI getInstance() {
        return instance;
    }

    public Long getExistingUserId(String mailAddress) {
        return ServiceDeskUtil.getInstance().getUserIdForMail(mailAddress);
    }
}
