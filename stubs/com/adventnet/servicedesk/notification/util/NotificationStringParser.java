// Stand-in for the service-desk platform's NotificationStringParser: builds and sends notification mails. No mail
// server runs here: the mail is logged and not sent.
package com.adventnet.servicedesk.notification.util;

import org.json.JSONObject;

import java.util.HashMap;

public class NotificationStringParser {
    private static NotificationStringParser instance = new NotificationStringParser();

    public static NotificationStringParser getInstance() {
        return instance;
    }

    /** The mail telling a user his login (userDetails: email, userName, userPwd), logged as it would be sent. */
    public void mailRequesterOnLoginInfo(JSONObject user, HashMap userDetails) {
        java.util.logging.Logger.getLogger(NotificationStringParser.class.getName()).info("Login details mail not sent (no mail server here) to " + userDetails.get("email")
                + ": login name " + userDetails.get("userName") + ", password " + userDetails.get("userPwd"));
    }
}
